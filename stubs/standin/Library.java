/*
 * The stand-in media server for tests and runs: it serves a music folder on 127.0.0.1 as the
 * app's media server would (SSDP, descriptions, ContentDirectory, PlaylistManager and
 * PlaybackManager over SOAP, media and art, the locator service and a crash-report receiver).
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Library {
    static final String PLAYLISTS_PROVIDER = "8FD4D8DA-5D75-4AE6-8521-FB1F01D39D41";
    static final String MUSIC_PROVIDER = "3C9A5E21-7B4D-4F0A-9E6C-1D2B8A7F5E30";
    static final String CONTAINER = "object.container";
    static final String ARTIST = "object.container.person.musicArtist";
    static final String ALBUM = "object.container.album.musicAlbum";
    static final String PLAYLIST = "object.container.playlistContainer";
    static final String TRACK = "object.item.audioItem.musicTrack";
    final Map<String, Node> objects = new HashMap<String, Node>();
    final Node root = this.add(Library.container("0", "-1", "Root", "object.container"));
    final Node music = this.add(Library.container("music", "0", "Music", "object.container"));
    final Node playlists;
    final Node artists;
    final Node albums;
    final Node tracks;
    final Node bookmarks;
    final Node favorites;
    final Node history;
    int updateId = 1;
    private int nextPlaylist = 1;

    Library(File folder) throws IOException {
        this.music.provider = MUSIC_PROVIDER;
        this.music.viewType = 1;
        this.music.searchable = true;
        this.playlists = this.add(Library.container("playlists", "0", "Playlists", CONTAINER));
        this.playlists.provider = PLAYLISTS_PROVIDER;
        this.playlists.searchable = true;
        this.root.children.add(this.music);
        this.root.children.add(this.playlists);
        this.artists = this.add(Library.container("music-artists", "music", "Artists", CONTAINER));
        this.albums = this.add(Library.container("music-albums", "music", "Albums", CONTAINER));
        this.albums.viewType = 2;
        this.tracks = this.add(Library.container("music-tracks", "music", "Tracks", CONTAINER));
        this.music.children.addAll(Arrays.asList(this.artists, this.albums, this.tracks));
        this.bookmarks = this.add(Library.container("55", "-1", "Bookmarks", CONTAINER));
        this.bookmarks.editable = true;
        this.favorites = this.add(Library.playlist("60", "-1", "Favorites", true));
        this.history = this.add(Library.playlist("65", "-1", "History", false));
        this.scan(folder);
    }

    private Node add(Node n) {
        this.objects.put(n.id, n);
        return n;
    }

    static Node container(String id, String parentId, String title, String cls) {
        Node n = new Node();
        n.id = id;
        n.parentId = parentId;
        n.title = title;
        n.cls = cls;
        return n;
    }

    static Node playlist(String id, String parentId, String title, boolean userPersisted) {
        Node n = Library.container(id, parentId, title, PLAYLIST);
        n.userPersisted = userPersisted;
        n.editable = true;
        return n;
    }

    Node get(String id) {
        return id == null ? null : this.objects.get(id.trim());
    }

    private static File[] sorted(File dir, boolean dirs) {
        File[] all = dir.listFiles();
        ArrayList<File> out = new ArrayList<File>();
        if (all != null) {
            for (File f : all) {
                if (f.getName().startsWith(".") || f.isDirectory() != dirs) continue;
                out.add(f);
            }
        }
        File[] a = out.toArray(new File[0]);
        Arrays.sort(a);
        return a;
    }

    private void scan(File folder) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("not a folder: " + folder);
        }
        int ar = 0;
        int al = 0;
        int tr = 0;
        for (File artistDir : Library.sorted(folder, true)) {
            Node artist = this.add(Library.container("ar" + ++ar, this.artists.id, artistDir.getName(), ARTIST));
            for (File albumDir : Library.sorted(artistDir, true)) {
                Node album = this.add(Library.container("al" + ++al, artist.id, albumDir.getName(), ALBUM));
                album.creator = artist.title;
                for (File f : Library.sorted(albumDir, false)) {
                    int i;
                    String name = f.getName();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.equals("cover.png") || lower.equals("cover.jpg") || lower.equals("cover.jpeg")) {
                        album.cover = f;
                        continue;
                    }
                    String mime = Library.mimeOf(lower);
                    if (mime == null) continue;
                    Node t = this.add(Library.container("t" + ++tr, album.id, null, TRACK));
                    String base = name.substring(0, name.lastIndexOf(46));
                    for (i = 0; i < base.length() && Character.isDigit(base.charAt(i)); ++i) {
                    }
                    t.number = i > 0 ? Integer.parseInt(base.substring(0, Math.min(i, 6))) : 0;
                    String rest = base.substring(i).replaceFirst("^[\\s._-]+", "");
                    t.title = rest.isEmpty() ? base : rest;
                    t.file = f;
                    t.mime = mime;
                    t.size = f.length();
                    t.creator = artist.title;
                    t.album = album.title;
                    if (mime.equals("audio/wav")) {
                        Library.readWav(t);
                    }
                    album.children.add(t);
                }
                if (album.children.isEmpty()) {
                    this.objects.remove(album.id);
                    continue;
                }
                album.children.sort((a, b) -> a.number != b.number ? a.number - b.number : a.title.compareToIgnoreCase(b.title));
                for (Node t : album.children) {
                    t.cover = album.cover;
                }
                if (artist.cover == null) {
                    artist.cover = album.cover;
                }
                artist.children.add(album);
                this.albums.children.add(album);
                this.tracks.children.addAll(album.children);
            }
            if (artist.children.isEmpty()) {
                this.objects.remove(artist.id);
                continue;
            }
            this.artists.children.add(artist);
        }
        this.artists.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        this.albums.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        this.tracks.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
    }

    private static String mimeOf(String lowerName) {
        if (lowerName.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lowerName.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lowerName.endsWith(".flac")) {
            return "audio/flac";
        }
        if (lowerName.endsWith(".ogg")) {
            return "application/ogg";
        }
        if (lowerName.endsWith(".m4a")) {
            return "audio/mp4";
        }
        return null;
    }

    private static void readWav(Node t) {
        try (FileInputStream in = new FileInputStream(t.file);){
            DataInputStream d = new DataInputStream(in);
            byte[] id = new byte[4];
            d.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) {
                return;
            }
            Library.le32(d);
            d.readFully(id);
            if (!new String(id, "US-ASCII").equals("WAVE")) {
                return;
            }
            long offset = 12L;
            while (true) {
                d.readFully(id);
                long len = (long)Library.le32(d) & 0xFFFFFFFFL;
                offset += 8L;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    Library.le16(d);
                    t.channels = Library.le16(d);
                    t.rate = Library.le32(d);
                    t.byteRate = Library.le32(d);
                    Library.le16(d);
                    t.bits = Library.le16(d);
                    d.skipBytes((int)(len - 16L + (len & 1L)));
                } else {
                    if (chunk.equals("data")) {
                        long avail = t.file.length() - offset;
                        if (len > avail) {
                            len = avail;
                        }
                        if (t.byteRate > 0) {
                            t.durationMs = len * 1000L / (long)t.byteRate;
                        }
                        return;
                    }
                    d.skipBytes((int)(len + (len & 1L)));
                }
                offset += len + (len & 1L);
            }
        }
        catch (IOException iOException) {
            return;
        }
    }

    private static int le16(DataInputStream d) throws IOException {
        return d.readUnsignedByte() | d.readUnsignedByte() << 8;
    }

    private static int le32(DataInputStream d) throws IOException {
        return Library.le16(d) | Library.le16(d) << 16;
    }

    Node createPlaylist(String name) {
        Node n = this.add(Library.playlist("pl" + this.nextPlaylist++, this.playlists.id, name, true));
        this.playlists.children.add(n);
        this.changed(this.playlists);
        return n;
    }

    void deletePlaylist(Node n) {
        this.playlists.children.remove(n);
        this.objects.remove(n.id);
        this.changed(this.playlists);
    }

    Node addQueue(String id, String title) {
        return this.add(Library.playlist(id, "-1", title, false));
    }

    void changed(Node n) {
        ++n.version;
        ++this.updateId;
    }

    List<Node> expand(Node n) {
        ArrayList<Node> out = new ArrayList<Node>();
        if (n.isTrack()) {
            out.add(n);
        } else {
            for (Node c : new ArrayList<Node>(n.children)) {
                out.addAll(this.expand(c));
            }
        }
        return out;
    }

    void played(Node track) {
        this.history.children.remove(track);
        this.history.children.add(0, track);
        while (this.history.children.size() > 100) {
            this.history.children.remove(this.history.children.size() - 1);
        }
        this.changed(this.history);
    }

    List<Node> search(Node source, String keywords) {
        ArrayList<Node> out = new ArrayList<Node>();
        String[] words = keywords.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (source == this.music) {
            Node[][] nodeArrayArray = new Node[][]{this.artists.children.toArray(new Node[0]), this.albums.children.toArray(new Node[0]), this.tracks.children.toArray(new Node[0])};
            int n = nodeArrayArray.length;
            for (int i = 0; i < n; ++i) {
                Node[] group;
                for (Node n2 : group = nodeArrayArray[i]) {
                    if (!Library.matches(n2.title, words)) continue;
                    out.add(n2);
                }
            }
        } else {
            for (Node n : source.children) {
                if (!Library.matches(n.title, words)) continue;
                out.add(n);
            }
        }
        return out;
    }

    private static boolean matches(String title, String[] words) {
        String t = title.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (!w.isEmpty() && t.contains(w)) continue;
            return false;
        }
        return true;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        block7: for (char c : s.toCharArray()) {
            switch (c) {
                case '&': {
                    b.append("&amp;");
                    continue block7;
                }
                case '<': {
                    b.append("&lt;");
                    continue block7;
                }
                case '>': {
                    b.append("&gt;");
                    continue block7;
                }
                case '\"': {
                    b.append("&quot;");
                    continue block7;
                }
                case '\'': {
                    b.append("&apos;");
                    continue block7;
                }
                default: {
                    b.append(c);
                }
            }
        }
        return b.toString();
    }

    static String hms(long ms, boolean fraction) {
        long s = ms / 1000L;
        String r = String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600L, s / 60L % 60L, s % 60L);
        return fraction ? r + String.format(Locale.ROOT, ".%03d", ms % 1000L) : r;
    }

    String didl(List<Node> nodes, String parentId, String base) {
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:jc=\"urn:welronor.com:metadata-1-0\">");
        for (Node n : nodes) {
            String tag = n.isTrack() ? "item" : "container";
            b.append('<').append(tag).append(" id=\"").append(Library.esc(n.id)).append("\" parentID=\"").append(Library.esc(parentId != null ? parentId : n.parentId)).append("\" restricted=\"1\"");
            if (!n.isTrack()) {
                b.append(" childCount=\"").append(n.children.size()).append("\" searchable=\"").append(n.searchable ? 1 : 0).append('\"');
            }
            b.append('>');
            Library.el(b, "dc:title", n.title);
            Library.el(b, "upnp:class", n.cls);
            Library.el(b, "dc:creator", n.creator);
            if (n.isTrack()) {
                Library.el(b, "upnp:artist", n.creator);
                Library.el(b, "upnp:album", n.album);
                if (n.number > 0) {
                    Library.el(b, "upnp:originalTrackNumber", String.valueOf(n.number));
                }
            }
            if (n.cover != null) {
                Library.el(b, "upnp:albumArtURI", base + "/art/" + n.id);
            }
            Library.el(b, "jc:providerID", n.provider);
            Library.el(b, "jc:loginMessage", n.loginMessage);
            if (n.viewType >= 0) {
                Library.el(b, "jc:viewType", String.valueOf(n.viewType));
            }
            if (n.provider != null || n.searchable) {
                Library.el(b, "jc:searchable", n.searchable ? "1" : "0");
            }
            if (PLAYLIST.equals(n.cls)) {
                Library.el(b, "jc:userPersisted", n.userPersisted ? "1" : "0");
            }
            if (n.isTrack()) {
                b.append("<res protocolInfo=\"http-get:*:").append(n.mime).append(":*\" size=\"").append(n.size).append('\"');
                if (n.durationMs >= 0L) {
                    b.append(" duration=\"").append(Library.hms(n.durationMs, true)).append('\"');
                }
                if (n.rate > 0) {
                    b.append(" bitrate=\"").append(n.byteRate).append("\" sampleFrequency=\"").append(n.rate).append("\" nrAudioChannels=\"").append(n.channels).append("\" bitsPerSample=\"").append(n.bits).append('\"');
                }
                String name = n.file.getName();
                b.append('>').append(Library.esc(base + "/media/" + n.id + name.substring(name.lastIndexOf(46)).toLowerCase(Locale.ROOT))).append("</res>");
            }
            b.append("</").append(tag).append('>');
        }
        return b.append("</DIDL-Lite>").toString();
    }

    private static void el(StringBuilder b, String name, String value) {
        if (value != null) {
            b.append('<').append(name).append('>').append(Library.esc(value)).append("</").append(name).append('>');
        }
    }

    static final class Node {
        String id;
        String parentId;
        String title;
        String cls;
        String provider;
        String creator;
        String album;
        String loginMessage;
        int viewType = -1;
        int number;
        int version = 1;
        boolean searchable;
        boolean userPersisted;
        boolean editable;
        File file;
        File cover;
        long durationMs = -1L;
        long size;
        String mime;
        int rate;
        int channels;
        int bits;
        int byteRate;
        final List<Node> children = new ArrayList<Node>();

        Node() {
        }

        boolean isTrack() {
            return Library.TRACK.equals(this.cls);
        }
    }
}
