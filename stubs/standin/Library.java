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

/**
 * The server's content tree, built from a music folder laid out as artist/album/track files
 * (an optional cover.png/.jpg per album), plus playlists, bookmarks, favorites, history and
 * the zones' queues. Not thread-safe: callers hold its lock.
 */
final class Library {
    static final String PLAYLISTS_PROVIDER = "8FD4D8DA-5D75-4AE6-8521-FB1F01D39D41";
    static final String MUSIC_PROVIDER = "3C9A5E21-7B4D-4F0A-9E6C-1D2B8A7F5E30";
    static final String CONTAINER = "object.container";
    static final String ARTIST = "object.container.person.musicArtist";
    static final String ALBUM = "object.container.album.musicAlbum";
    static final String PLAYLIST = "object.container.playlistContainer";
    static final String TRACK = "object.item.audioItem.musicTrack";
    final Map<String, Node> objects = new HashMap<>();
    final Node root = add(container("0", "-1", "Root", CONTAINER));
    final Node music = add(container("music", "0", "Music", CONTAINER));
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
        music.provider = MUSIC_PROVIDER;
        music.viewType = 1;
        music.searchable = true;
        playlists = add(container("playlists", "0", "Playlists", CONTAINER));
        playlists.provider = PLAYLISTS_PROVIDER;
        playlists.searchable = true;
        root.children.add(music);
        root.children.add(playlists);
        artists = add(container("music-artists", "music", "Artists", CONTAINER));
        albums = add(container("music-albums", "music", "Albums", CONTAINER));
        albums.viewType = 2;
        tracks = add(container("music-tracks", "music", "Tracks", CONTAINER));
        music.children.addAll(Arrays.asList(artists, albums, tracks));
        bookmarks = add(container("55", "-1", "Bookmarks", CONTAINER));
        bookmarks.editable = true;
        favorites = add(playlist("60", "-1", "Favorites", true));
        history = add(playlist("65", "-1", "History", false));
        scan(folder);
    }

    private Node add(Node n) {
        objects.put(n.id, n);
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
        Node n = container(id, parentId, title, PLAYLIST);
        n.userPersisted = userPersisted;
        n.editable = true;
        return n;
    }

    Node get(String id) {
        return id == null ? null : objects.get(id.trim());
    }

    /** The folder's visible sub-folders (dirs) or files, sorted by name. */
    private static File[] sorted(File dir, boolean dirs) {
        File[] all = dir.listFiles();
        List<File> out = new ArrayList<>();
        if (all != null) {
            for (File f : all) {
                if (!f.getName().startsWith(".") && f.isDirectory() == dirs) {
                    out.add(f);
                }
            }
        }
        File[] a = out.toArray(new File[0]);
        Arrays.sort(a);
        return a;
    }

    /** Reads artist/album/"NN title.ext" files; empty albums and artists are left out. */
    private void scan(File folder) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("not a folder: " + folder);
        }
        int ar = 0;
        int al = 0;
        int tr = 0;
        for (File artistDir : sorted(folder, true)) {
            Node artist = add(container("ar" + ++ar, artists.id, artistDir.getName(), ARTIST));
            for (File albumDir : sorted(artistDir, true)) {
                Node album = add(container("al" + ++al, artist.id, albumDir.getName(), ALBUM));
                album.creator = artist.title;
                for (File f : sorted(albumDir, false)) {
                    String name = f.getName();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.equals("cover.png") || lower.equals("cover.jpg") || lower.equals("cover.jpeg")) {
                        album.cover = f;
                        continue;
                    }
                    String mime = mimeOf(lower);
                    if (mime == null) {
                        continue;
                    }
                    Node t = add(container("t" + ++tr, album.id, null, TRACK));
                    String base = name.substring(0, name.lastIndexOf('.'));
                    int i = 0;
                    while (i < base.length() && Character.isDigit(base.charAt(i))) {
                        i++;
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
                        readWav(t);
                    }
                    album.children.add(t);
                }
                if (album.children.isEmpty()) {
                    objects.remove(album.id);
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
                albums.children.add(album);
                tracks.children.addAll(album.children);
            }
            if (artist.children.isEmpty()) {
                objects.remove(artist.id);
                continue;
            }
            artists.children.add(artist);
        }
        artists.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        albums.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        tracks.children.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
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

    /** Fills in a WAV track's format and duration from its RIFF "fmt " and "data" chunks. */
    private static void readWav(Node t) {
        try (FileInputStream in = new FileInputStream(t.file)) {
            DataInputStream d = new DataInputStream(in);
            byte[] id = new byte[4];
            d.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) {
                return;
            }
            le32(d);
            d.readFully(id);
            if (!new String(id, "US-ASCII").equals("WAVE")) {
                return;
            }
            long offset = 12;
            while (true) {
                d.readFully(id);
                long len = le32(d) & 0xFFFFFFFFL;
                offset += 8;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    le16(d);
                    t.channels = le16(d);
                    t.rate = le32(d);
                    t.byteRate = le32(d);
                    le16(d);
                    t.bits = le16(d);
                    d.skipBytes((int) (len - 16 + (len & 1)));
                } else if (chunk.equals("data")) {
                    long avail = t.file.length() - offset;
                    if (len > avail) {
                        len = avail;
                    }
                    if (t.byteRate > 0) {
                        t.durationMs = len * 1000 / t.byteRate;
                    }
                    return;
                } else {
                    d.skipBytes((int) (len + (len & 1)));
                }
                offset += len + (len & 1);
            }
        } catch (IOException e) {
            // not a readable WAV: the track is served without format details
        }
    }

    private static int le16(DataInputStream d) throws IOException {
        return d.readUnsignedByte() | d.readUnsignedByte() << 8;
    }

    private static int le32(DataInputStream d) throws IOException {
        return le16(d) | le16(d) << 16;
    }

    Node createPlaylist(String name) {
        Node n = add(playlist("pl" + nextPlaylist++, playlists.id, name, true));
        playlists.children.add(n);
        changed(playlists);
        return n;
    }

    void deletePlaylist(Node n) {
        playlists.children.remove(n);
        objects.remove(n.id);
        changed(playlists);
    }

    Node addQueue(String id, String title) {
        return add(playlist(id, "-1", title, false));
    }

    /** Marks a container changed: bumps its version and the system update id. */
    void changed(Node n) {
        n.version++;
        updateId++;
    }

    /** The tracks in and under a node, in order. */
    List<Node> expand(Node n) {
        List<Node> out = new ArrayList<>();
        if (n.isTrack()) {
            out.add(n);
        } else {
            for (Node c : new ArrayList<>(n.children)) {
                out.addAll(expand(c));
            }
        }
        return out;
    }

    /** Puts a track at the top of the history (at most 100 entries). */
    void played(Node track) {
        history.children.remove(track);
        history.children.add(0, track);
        while (history.children.size() > 100) {
            history.children.remove(history.children.size() - 1);
        }
        changed(history);
    }

    /** The nodes of a source whose titles contain all the keywords (music: artists, albums, then tracks). */
    List<Node> search(Node source, String keywords) {
        List<Node> out = new ArrayList<>();
        // Search treats SearchCriteria as plain keywords that must all appear in a title. A
        // ContentDirectory:1 service instead parses it as a property expression, such as dc:title
        // contains "x". Given that form, the text here splits into the words dc:title, contains
        // and "x", and each is looked for literally.
        String[] words = keywords.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (source == music) {
            Node[][] groups = {artists.children.toArray(new Node[0]), albums.children.toArray(new Node[0]), tracks.children.toArray(new Node[0])};
            for (Node[] group : groups) {
                for (Node n : group) {
                    if (matches(n.title, words)) {
                        out.add(n);
                    }
                }
            }
        } else {
            for (Node n : source.children) {
                if (matches(n.title, words)) {
                    out.add(n);
                }
            }
        }
        return out;
    }

    private static boolean matches(String title, String[] words) {
        String t = title.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (w.isEmpty() || !t.contains(w)) {
                return false;
            }
        }
        return true;
    }

    /** XML-escapes text. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\'':
                    b.append("&apos;");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }

    /** Formats a duration as h:mm:ss, with .mmm when fraction is set. */
    static String hms(long ms, boolean fraction) {
        long s = ms / 1000;
        String r = String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return fraction ? r + String.format(Locale.ROOT, ".%03d", ms % 1000) : r;
    }

    /**
     * A DIDL-Lite document for the nodes, with the jc: extras the app reads (provider, view type,
     * searchable, login message, userPersisted) and, for tracks, a res pointing at base/media/.
     */
    String didl(List<Node> nodes, String parentId, String base) {
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:jc=\"urn:welronor.com:metadata-1-0\">");
        for (Node n : nodes) {
            String tag = n.isTrack() ? "item" : "container";
            b.append('<').append(tag).append(" id=\"").append(esc(n.id)).append("\" parentID=\"").append(esc(parentId != null ? parentId : n.parentId)).append("\" restricted=\"1\"");
            if (!n.isTrack()) {
                b.append(" childCount=\"").append(n.children.size()).append("\" searchable=\"").append(n.searchable ? 1 : 0).append('"');
            }
            b.append('>');
            el(b, "dc:title", n.title);
            el(b, "upnp:class", n.cls);
            el(b, "dc:creator", n.creator);
            if (n.isTrack()) {
                el(b, "upnp:artist", n.creator);
                el(b, "upnp:album", n.album);
                if (n.number > 0) {
                    el(b, "upnp:originalTrackNumber", String.valueOf(n.number));
                }
            }
            if (n.cover != null) {
                el(b, "upnp:albumArtURI", base + "/art/" + n.id);
            }
            el(b, "jc:providerID", n.provider);
            el(b, "jc:loginMessage", n.loginMessage);
            if (n.viewType >= 0) {
                el(b, "jc:viewType", String.valueOf(n.viewType));
            }
            if (n.provider != null || n.searchable) {
                el(b, "jc:searchable", n.searchable ? "1" : "0");
            }
            if (PLAYLIST.equals(n.cls)) {
                el(b, "jc:userPersisted", n.userPersisted ? "1" : "0");
            }
            if (n.isTrack()) {
                b.append("<res protocolInfo=\"http-get:*:").append(n.mime).append(":*\" size=\"").append(n.size).append('"');
                if (n.durationMs >= 0) {
                    b.append(" duration=\"").append(hms(n.durationMs, true)).append('"');
                }
                if (n.rate > 0) {
                    b.append(" bitrate=\"").append(n.byteRate).append("\" sampleFrequency=\"").append(n.rate).append("\" nrAudioChannels=\"").append(n.channels).append("\" bitsPerSample=\"").append(n.bits).append('"');
                }
                String name = n.file.getName();
                b.append('>').append(esc(base + "/media/" + n.id + name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT))).append("</res>");
            }
            b.append("</").append(tag).append('>');
        }
        return b.append("</DIDL-Lite>").toString();
    }

    private static void el(StringBuilder b, String name, String value) {
        if (value != null) {
            b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
        }
    }

    /** One object of the tree: a container, a playlist or a track. */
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
        long durationMs = -1;
        long size;
        String mime;
        int rate;
        int channels;
        int bits;
        int byteRate;
        final List<Node> children = new ArrayList<>();

        boolean isTrack() {
            return TRACK.equals(cls);
        }
    }
}
