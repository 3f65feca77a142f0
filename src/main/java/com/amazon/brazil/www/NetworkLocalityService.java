package com.amazon.brazil.www;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders addresses by how near they are to this machine, as far as this machine can tell by
 * itself: no request is sent and no name is looked up.
 */
public class NetworkLocalityService {
    public NetworkLocalityService(UserAgent ua) {
    }

    /**
     * Returns the addresses nearest first: those sharing the most leading bits with one of this
     * machine's own interface addresses. Equally near addresses keep their given order.
     */
    public InetAddress[] sortByNearest(InetAddress[] addresses) {
        List<InetAddress> own = new ArrayList<InetAddress>();
        try {
            // The interfaces are read on every call, so a changed address counts at once.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                own.addAll(Collections.list(nif.getInetAddresses()));
            }
        }
        catch (SocketException ex) {
            throw new RuntimeException(ex);
        }
        // Equal addresses share one entry, and since they are equal it makes no difference.
        final Map<InetAddress, Integer> nearness = new HashMap<InetAddress, Integer>();
        for (InetAddress address : addresses) {
            int best = 0;
            for (InetAddress mine : own) {
                best = Math.max(best, sharedBits(address.getAddress(), mine.getAddress()));
            }
            nearness.put(address, best);
        }
        InetAddress[] sorted = addresses.clone();
        // Arrays.sort is stable for objects, which keeps ties in their given order.
        Arrays.sort(sorted, new Comparator<InetAddress>() {
            public int compare(InetAddress a, InetAddress b) {
                // b before a, so more shared bits come first.
                return nearness.get(b).compareTo(nearness.get(a));
            }
        });
        return sorted;
    }

    private static int sharedBits(byte[] a, byte[] b) {
        // IPv4 against IPv6 counts as 0 shared bits.
        if (a.length != b.length) return 0;
        int bits = 0;
        for (int i = 0; i < a.length; i++) {
            // The mask undoes the sign extension of byte.
            int diff = (a[i] ^ b[i]) & 0xff;
            // The diff fits in 8 bits, so its leading zeros in the int start at 24. For example, 1
            // ^ 3 = 2, which has 30 leading zeros, and 30 - 24 gives 6 equal bits in that byte.
            if (diff != 0) return bits + Integer.numberOfLeadingZeros(diff) - 24;
            bits += 8;
        }
        // Equal addresses share 32 bits for IPv4 and 128 for IPv6.
        return bits;
    }
}
