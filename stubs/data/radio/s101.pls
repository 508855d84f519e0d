[playlist]
NumberOfEntries=2
File1=BASE/stream/s101
Title1=Loopback Rock
File2=BASE/stream/s101b
Title2=Loopback Rock backup
Version=2
