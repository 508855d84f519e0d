package com.torlemex.musicbox.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;

import org.solnonix.net.core.NetworkAdapter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * The network adapter the stack runs on, this host's addresses, the web root under which the
 * app's own files are served ("http://host:WEB_PORT/"), and wake-on-LAN.
 */
public class NetUtils
{
    private static final String TAG = "NetUtils";
    /** Port of the HTTP server that serves the app's files ("ext/..." and local paths); the setting musicbox.web.port moves it. */
    public static final int WEB_PORT = Integer.getInteger("musicbox.web.port", 8088);
    /** Preference naming the MAC address ("00:11:22:33:44:55") of the box that sendWakeOnLan wakes. */
    public static final String WAKE_ON_LAN_MAC_KEY = "WakeOnLanMac";
    private static final int WAKE_ON_LAN_PORT = 9;

    private static volatile NetworkAdapter adapter;
    private static volatile String hostAddress;

    public static void setAdapter(NetworkAdapter current)
    {
        adapter = current;
    }

    public static void setHostAddress(String address)
    {
        hostAddress = address;
    }

    /** The address of the adapter in use, else the first subnet's host address, else loopback. */
    public static String getHostAddress()
    {
        NetworkAdapter current = adapter;
        if (current != null)
            return current.getAddress().getHostAddress();
        return hostAddress != null ? hostAddress : "127.0.0.1";
    }

    public static String getWebRoot()
    {
        return "http://" + getHostAddress() + ":" + WEB_PORT + "/";
    }

    /** The web root as seen by a client that reached us through the given adapter address. */
    public static String getWebRootAt(InetAddress adapterAddress)
    {
        if (adapterAddress == null)
            return getWebRoot();
        return "http://" + adapterAddress.getHostAddress() + ":" + WEB_PORT + "/";
    }

    public static String getAdapterAddress(InetAddress adapterAddress)
    {
        return getWebRootAt(adapterAddress);
    }

    /** The URL under which a local file path is served. */
    public static String getUrl(String path)
    {
        return joinPath(getWebRoot(), path);
    }

    public static String joinPath(String base, String relative)
    {
        return PathUtils.joinPath(base, relative);
    }

    /** True for this host's own addresses and loopback. */
    public static boolean isLocalHost(String host)
    {
        if (host == null)
            return false;
        if (host.equals(getHostAddress()) || host.equals(hostAddress))
            return true;
        try
        {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The hardware address of the interface that holds the host address, or null. */
    public static byte[] getHardwareAddress()
    {
        try
        {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(getHostAddress()));
            return nif == null ? null : nif.getHardwareAddress();
        }
        catch (Exception e)
        {
            Log.w(TAG, "getHardwareAddress: " + e);
            return null;
        }
    }

    /** The hardware address as upper-case hex without separators, e.g. "001122334455", or null. */
    public static String getMacAddress()
    {
        byte[] hw = getHardwareAddress();
        if (hw == null || hw.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : hw)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** Broadcasts a magic packet for the box named in the WakeOnLanMac preference; nothing when none is set. */
    public static void sendWakeOnLan()
    {
        Context context = MusicBoxApplication.getAppContext();
        final String mac = PreferenceManager.getDefaultSharedPreferences(context).getString(WAKE_ON_LAN_MAC_KEY, "");
        final byte[] packet = magicPacket(mac);
        if (packet == null)
            return;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try (DatagramSocket socket = new DatagramSocket())
                {
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(packet, packet.length,
                            InetAddress.getByName("255.255.255.255"), WAKE_ON_LAN_PORT));
                }
                catch (Exception e)
                {
                    Log.w(TAG, "sendWakeOnLan: " + e);
                }
            }
        }, "WakeOnLan").start();
    }

    /** Six 0xFF bytes, then the MAC address sixteen times; null for a text that is no MAC address. */
    static byte[] magicPacket(String mac)
    {
        String hex = mac == null ? "" : mac.replaceAll("[:\\-]", "");
        if (!hex.matches("[0-9A-Fa-f]{12}"))
            return null;
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++)
            packet[i] = (byte) 0xff;
        for (int i = 6; i < packet.length; i++)
            packet[i] = (byte) Integer.parseInt(hex.substring(((i - 6) % 6) * 2, ((i - 6) % 6) * 2 + 2), 16);
        return packet;
    }
}
