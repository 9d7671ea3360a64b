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
import standin.Library;
import standin.MediaServer;

final class Zones {
    static final int STOPPED = 0;
    static final int PLAYING = 1;
    static final int PAUSED = 3;
    private final Library lib;
    final List<Device> devices = new ArrayList<Device>();
    private final Random random = new Random();

    Zones(Library lib, String serverUdn) {
        this.lib = lib;
        this.add(serverUdn + "::zone1", "Server Output");
    }

    private Device add(String usn, String name) {
        Device d = new Device();
        d.id = this.devices.size() + 1;
        d.usn = usn;
        d.name = name;
        d.userQueue = this.lib.addQueue("uq" + d.id, "Queue");
        d.autoQueue = this.lib.addQueue("aq" + d.id, "Auto Queue");
        d.current = d.userQueue;
        this.devices.add(d);
        return d;
    }

    void phone(String usn) {
        if (usn == null || usn.trim().isEmpty() || usn.equals("null")) {
            return;
        }
        for (Device d : this.devices) {
            if (!d.usn.equals(usn.trim())) continue;
            return;
        }
        this.add(usn.trim(), "Jamcast for Android");
    }

    Device get(long id) throws MediaServer.UpnpError {
        for (Device d : this.devices) {
            if ((long)d.id != id) continue;
            return d;
        }
        throw new MediaServer.UpnpError(402, "No such device");
    }

    String deviceList() {
        StringBuilder b = new StringBuilder();
        for (Device d : this.devices) {
            b.append(b.length() > 0 ? "," : "").append(d.id);
        }
        return b.toString();
    }

    String deviceInfo(String list) throws MediaServer.UpnpError {
        StringBuilder b = new StringBuilder("<Devices>");
        for (String s : list.trim().split("[,\\s]+")) {
            Device d;
            if (s.isEmpty()) continue;
            try {
                d = this.get(Long.parseLong(s));
            }
            catch (NumberFormatException e) {
                throw new MediaServer.UpnpError(402, "Invalid device id");
            }
            b.append("<Device id=\"").append(d.id).append("\"><USN>").append(Library.esc(d.usn)).append("</USN><FriendlyName>").append(Library.esc(d.name)).append("</FriendlyName><UserQueueID>").append(d.userQueue.id).append("</UserQueueID><AutoQueueID>").append(d.autoQueue.id).append("</AutoQueueID></Device>");
        }
        return b.append("</Devices>").toString();
    }

    String status(Device d) {
        this.tick(d);
        boolean stopped = d.state == 0;
        long total = stopped ? 0L : Math.max(0L, this.track((Device)d).durationMs);
        return d.id + "," + d.state + "," + d.current.id + "," + d.current.version + "," + (stopped ? -1 : d.index) + "," + (stopped ? -1 : this.next(d)) + "," + Library.hms(stopped ? 0L : d.posMs, false) + "," + Library.hms(total, false) + "," + d.volume + "," + d.repeat + "," + (d.shuffle ? 1 : 0);
    }

    private Library.Node track(Device d) {
        return d.current.children.get(d.index);
    }

    void tick(Device d) {
        long len;
        long now = System.currentTimeMillis();
        if (d.state == 0) {
            return;
        }
        if (d.index >= d.current.children.size()) {
            this.stop(d);
            return;
        }
        if (d.state != 1) {
            return;
        }
        d.posMs += now - d.mark;
        d.mark = now;
        while ((len = this.track((Device)d).durationMs) > 0L && d.posMs >= len) {
            int n = this.next(d);
            if (n < 0) {
                this.stop(d);
                return;
            }
            d.posMs -= len;
            d.index = n;
            this.lib.played(this.track(d));
        }
    }

    private List<Integer> order(Device d) {
        int size = d.current.children.size();
        if (d.order == null || d.orderQueue != d.current || d.orderVersion != d.current.version || d.order.size() != size) {
            d.order = new ArrayList<Integer>();
            for (int i = 0; i < size; ++i) {
                d.order.add(i);
            }
            if (d.shuffle) {
                Collections.shuffle(d.order, this.random);
            }
            d.orderQueue = d.current;
            d.orderVersion = d.current.version;
        }
        return d.order;
    }

    int next(Device d) {
        if (d.index < 0 || d.index >= d.current.children.size()) {
            return -1;
        }
        if (d.repeat == 2) {
            return d.index;
        }
        List<Integer> o = this.order(d);
        int pos = o.indexOf(d.index) + 1;
        if (pos < o.size()) {
            return o.get(pos);
        }
        return d.repeat == 1 ? o.get(0) : -1;
    }

    void play(Device d) {
        this.tick(d);
        if (d.state == 3) {
            d.state = 1;
            d.mark = System.currentTimeMillis();
        } else if (d.state == 0 && !d.current.children.isEmpty()) {
            this.start(d, d.index >= 0 && d.index < d.current.children.size() ? d.index : this.order(d).get(0));
        }
    }

    void pause(Device d) {
        this.tick(d);
        if (d.state == 1) {
            d.state = 3;
        }
    }

    void stop(Device d) {
        d.state = 0;
        d.posMs = 0L;
        if (d.index >= d.current.children.size()) {
            d.index = -1;
        }
    }

    void jumpTo(Device d, Library.Node target, long ordinal) throws MediaServer.UpnpError {
        Library.Node queue = target;
        if (target != d.userQueue && target != d.autoQueue) {
            d.autoQueue.children.clear();
            d.autoQueue.children.addAll(this.lib.expand(target));
            d.autoQueue.title = target.title;
            this.lib.changed(d.autoQueue);
            queue = d.autoQueue;
        }
        if (ordinal < 0L || ordinal >= (long)queue.children.size()) {
            throw new MediaServer.UpnpError(402, "Ordinal out of range");
        }
        d.current = queue;
        this.start(d, (int)ordinal);
    }

    private void start(Device d, int index) {
        d.index = index;
        d.posMs = 0L;
        d.mark = System.currentTimeMillis();
        d.state = 1;
        this.lib.played(this.track(d));
    }

    void edited(Library.Node queue) {
        for (Device d : this.devices) {
            if (d.current != queue || d.index < queue.children.size()) continue;
            this.stop(d);
            d.index = -1;
        }
    }

    static final class Device {
        int id;
        String usn;
        String name;
        Library.Node userQueue;
        Library.Node autoQueue;
        Library.Node current;
        int state = 0;
        int index = -1;
        int volume = 50;
        int repeat;
        boolean shuffle;
        long posMs;
        long mark;
        List<Integer> order;
        Library.Node orderQueue;
        int orderVersion;

        Device() {
        }
    }
}
