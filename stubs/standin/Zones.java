/*
 * The stand-in media server for tests and runs: it serves a music folder on 127.0.0.1 as the
 * app's media server would (SSDP, descriptions, ContentDirectory, PlaylistManager and
 * PlaybackManager over SOAP, media and art, the locator service and a crash-report receiver).
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The server's playback zones (PlaybackManager devices): the server's own output plus one per
 * phone that calls in. Playback is simulated by the clock; callers hold the library's lock.
 */
final class Zones {
    static final int STOPPED = 0;
    static final int PLAYING = 1;
    static final int PAUSED = 3;
    private final Library lib;
    final List<Device> devices = new ArrayList<>();
    private final Random random = new Random();

    Zones(Library lib, String serverUdn) {
        this.lib = lib;
        add(serverUdn + "::zone1", "Server Output");
    }

    private Device add(String usn, String name) {
        Device d = new Device();
        d.id = devices.size() + 1;
        d.usn = usn;
        d.name = name;
        d.userQueue = lib.addQueue("uq" + d.id, "Queue");
        d.autoQueue = lib.addQueue("aq" + d.id, "Auto Queue");
        d.current = d.userQueue;
        devices.add(d);
        return d;
    }

    /** Adds a zone for the phone that sent this USN header, once. */
    void phone(String usn) {
        if (usn == null || usn.trim().isEmpty() || usn.equals("null")) {
            return;
        }
        for (Device d : devices) {
            if (d.usn.equals(usn.trim())) {
                return;
            }
        }
        add(usn.trim(), "Jamcast for Android");
    }

    Device get(long id) throws MediaServer.UpnpError {
        for (Device d : devices) {
            if (d.id == id) {
                return d;
            }
        }
        throw new MediaServer.UpnpError(402, "No such device");
    }

    /** GetDeviceList: the zone ids, comma-separated. */
    String deviceList() {
        StringBuilder b = new StringBuilder();
        for (Device d : devices) {
            b.append(b.length() > 0 ? "," : "").append(d.id);
        }
        return b.toString();
    }

    /** GetDeviceInfo: a Devices XML fragment (USN, name, user and auto queue ids) per listed id. */
    String deviceInfo(String list) throws MediaServer.UpnpError {
        StringBuilder b = new StringBuilder("<Devices>");
        for (String s : list.trim().split("[,\\s]+")) {
            if (s.isEmpty()) {
                continue;
            }
            Device d;
            try {
                d = get(Long.parseLong(s));
            } catch (NumberFormatException e) {
                throw new MediaServer.UpnpError(402, "Invalid device id");
            }
            b.append("<Device id=\"").append(d.id).append("\"><USN>").append(Library.esc(d.usn)).append("</USN><FriendlyName>").append(Library.esc(d.name)).append("</FriendlyName><UserQueueID>").append(d.userQueue.id).append("</UserQueueID><AutoQueueID>").append(d.autoQueue.id).append("</AutoQueueID></Device>");
        }
        return b.append("</Devices>").toString();
    }

    /**
     * GetDeviceStatus CSV: id, state (0 stopped, 1 playing, 3 paused), queue id, queue version,
     * index, next index (both -1 when stopped), elapsed and total (h:mm:ss), volume, repeat mode,
     * shuffle (0/1).
     */
    String status(Device d) {
        tick(d);
        boolean stopped = d.state == STOPPED;
        long total = stopped ? 0 : Math.max(0, track(d).durationMs);
        return d.id + "," + d.state + "," + d.current.id + "," + d.current.version + "," + (stopped ? -1 : d.index) + "," + (stopped ? -1 : next(d)) + "," + Library.hms(stopped ? 0 : d.posMs, false) + "," + Library.hms(total, false) + "," + d.volume + "," + d.repeat + "," + (d.shuffle ? 1 : 0);
    }

    private Library.Node track(Device d) {
        return d.current.children.get(d.index);
    }

    /** Moves a playing zone on by the time passed since the last tick, through the queue. */
    void tick(Device d) {
        long now = System.currentTimeMillis();
        if (d.state == STOPPED) {
            return;
        }
        if (d.index >= d.current.children.size()) {
            stop(d);
            return;
        }
        if (d.state != PLAYING) {
            return;
        }
        d.posMs += now - d.mark;
        d.mark = now;
        long len = track(d).durationMs;
        while (len > 0 && d.posMs >= len) {
            int n = next(d);
            if (n < 0) {
                stop(d);
                return;
            }
            d.posMs -= len;
            d.index = n;
            lib.played(track(d));
            len = track(d).durationMs;
        }
    }

    /** The play order of the current queue, shuffled when shuffle is on; rebuilt when the queue changes. */
    private List<Integer> order(Device d) {
        int size = d.current.children.size();
        if (d.order == null || d.orderQueue != d.current || d.orderVersion != d.current.version || d.order.size() != size) {
            d.order = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                d.order.add(i);
            }
            if (d.shuffle) {
                Collections.shuffle(d.order, random);
            }
            d.orderQueue = d.current;
            d.orderVersion = d.current.version;
        }
        return d.order;
    }

    /** The index after the current one (repeat 1 = all, 2 = one), or -1 at the end. */
    int next(Device d) {
        if (d.index < 0 || d.index >= d.current.children.size()) {
            return -1;
        }
        if (d.repeat == 2) {
            return d.index;
        }
        List<Integer> o = order(d);
        int pos = o.indexOf(d.index) + 1;
        if (pos < o.size()) {
            return o.get(pos);
        }
        return d.repeat == 1 ? o.get(0) : -1;
    }

    void play(Device d) {
        tick(d);
        if (d.state == PAUSED) {
            d.state = PLAYING;
            d.mark = System.currentTimeMillis();
        } else if (d.state == STOPPED && !d.current.children.isEmpty()) {
            start(d, d.index >= 0 && d.index < d.current.children.size() ? d.index : order(d).get(0));
        }
    }

    void pause(Device d) {
        tick(d);
        if (d.state == PLAYING) {
            d.state = PAUSED;
        }
    }

    void stop(Device d) {
        d.state = STOPPED;
        d.posMs = 0;
        if (d.index >= d.current.children.size()) {
            d.index = -1;
        }
    }

    /** JumpTo: plays one of the zone's queues, or anything else copied into its auto queue. */
    void jumpTo(Device d, Library.Node target, long ordinal) throws MediaServer.UpnpError {
        Library.Node queue = target;
        if (target != d.userQueue && target != d.autoQueue) {
            d.autoQueue.children.clear();
            d.autoQueue.children.addAll(lib.expand(target));
            d.autoQueue.title = target.title;
            lib.changed(d.autoQueue);
            queue = d.autoQueue;
        }
        if (ordinal < 0 || ordinal >= queue.children.size()) {
            throw new MediaServer.UpnpError(402, "Ordinal out of range");
        }
        d.current = queue;
        start(d, (int) ordinal);
    }

    private void start(Device d, int index) {
        d.index = index;
        d.posMs = 0;
        d.mark = System.currentTimeMillis();
        d.state = PLAYING;
        lib.played(track(d));
    }

    /** Stops any zone whose current track was edited out of this queue. */
    void edited(Library.Node queue) {
        for (Device d : devices) {
            if (d.current == queue && d.index >= queue.children.size()) {
                stop(d);
                d.index = -1;
            }
        }
    }

    /** One zone: its queues, where it is in the current one, and its settings. */
    static final class Device {
        int id;
        String usn;
        String name;
        Library.Node userQueue;
        Library.Node autoQueue;
        Library.Node current;
        int state = STOPPED;
        int index = -1;
        int volume = 50;
        int repeat;
        boolean shuffle;
        long posMs;
        long mark;
        List<Integer> order;
        Library.Node orderQueue;
        int orderVersion;
    }
}
