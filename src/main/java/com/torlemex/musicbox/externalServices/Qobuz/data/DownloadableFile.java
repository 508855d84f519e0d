package com.torlemex.musicbox.externalServices.Qobuz.data;

/**
 * An extra file offered with an album (a booklet, say); nothing reads its fields.
 */
public class DownloadableFile {
}
