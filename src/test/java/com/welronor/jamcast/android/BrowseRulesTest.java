package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welronor.jamcast.android.fragments.ContainerListViewFragment;
import com.welronor.jamcast.android.fragments.SearchResultTabbedFragment;
import com.welronor.jamcast.android.meta.AlbumContainer;
import com.welronor.jamcast.android.meta.ArtistContainer;
import com.welronor.jamcast.android.meta.LoginContainer;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.meta.PlaylistContainer;
import com.welronor.jamcast.android.meta.SearchResultContainer;
import com.welronor.jamcast.android.meta.SourceContainer;
import com.welronor.jamcast.android.views.ContainerListItemView;
import com.welronor.jamcast.android.views.RemoteImageView;

import standin.MediaServer;

/** The rules browsing rests on: paging, DIDL parsing and class routing, search grouping, the art caches, container rows. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	/**
	 * The upnp:class for music tracks, used by the item helper and by the two hand-written track
	 * items in the parsing test.
	 */
	private static final String TRACK = "object.item.audioItem.musicTrack";

	/**
	 * Each page starts after the children held and asks for the page size; albums and searches come
	 * whole; a second request while one runs joins it; a loaded container asks nothing; errors reach
	 * the listener.
	 */
	@Test
	public void pagingOffsetsAndCounts() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		// The page size is stored as a string. With "2", the five tracks arrive in pages of two,
		// two and one: Blue/Bluer, then Dawn/Dusk, then Noon.
		Preferences.get().edit().putString(Preferences.PREF_BROWSE_PAGE_SIZE, "2").commit();
		try {
			MediaContainer tracks = new MediaContainer("Tracks", "music-tracks", "music");
			// Both requests start before the looper runs. Each listener gets exactly one success,
			// and only two titles appear, so the second request joined the first instead of
			// fetching the same page again.
			Load first = load(tracks), joined = load(tracks);
			await(first, joined);
			assertEquals(1, first.successes);
			assertEquals(1, joined.successes);
			assertEquals(Arrays.asList("Blue", "Bluer"), titles(tracks));
			// Two of five children are held, so the container is not yet loaded.
			assertFalse(tracks.getIsLoaded());
			await(load(tracks));
			assertEquals(Arrays.asList("Blue", "Bluer", "Dawn", "Dusk"), titles(tracks));
			assertFalse(tracks.getIsLoaded());
			await(load(tracks));
			assertEquals(Arrays.asList("Blue", "Bluer", "Dawn", "Dusk", "Noon"), titles(tracks));
			// Loaded once the held children reach the total of five that the server reported.
			assertTrue(tracks.getIsLoaded());
			assertEquals(5, tracks.getTotalMatches());
			// On a loaded container, load still reports one success, but the child count stays at
			// five, so nothing is appended.
			Load again = load(tracks);
			await(again);
			assertEquals(1, again.successes);
			assertEquals(5, tracks.getChildCount());

			// This constructor also takes the class name, which makes the loader treat the
			// container as an album.
			MediaContainer album = new MediaContainer("Blue Songs", "al3", "ar2", "object.container.album.musicAlbum");
			await(load(album));
			assertEquals(Arrays.asList("Blue", "Bluer"), titles(album));

			// Searching needs a current source, so the root's child titled "Music" is chosen.
			for (MediaItem source : children(ConnectionContext.getCurrentServer().getRootContainer())) {
				if (source.getTitle().equals("Music")) {
					BrowserContext.setCurrentSource((SourceContainer) source);
				}
			}
			SearchResultContainer search = new SearchResultContainer("Search", "music");
			// A search with no keywords still reports success, but adds no children.
			Load empty = load(search);
			await(empty);
			assertEquals(1, empty.successes);
			assertEquals(0, search.getChildCount());
			search.setKeywords("blue");
			await(load(search));
			// Three results arrive in one load although the page size is two, so a search is not
			// paged.
			assertEquals(Arrays.asList("Blue Songs", "Blue", "Bluer"), titles(search));
			assertTrue(search.getIsLoaded());

			// An unknown id ends in an error callback with no success. await returns because the
			// error field is set.
			Load missing = load(new MediaContainer("Gone", "no-such-id", "0"));
			await(missing);
			assertEquals(0, missing.successes);
			assertNotNull(missing.error);
		} finally {
			// Clears the current source so later tests do not inherit it.
			BrowserContext.clear();
		}
	}

	/** DIDL-Lite items become the class their jc: elements and upnp:class name, with their fields and resources. */
	@Test
	public void didlParsingAndClassRouting() throws Exception {
		// Eight entries: five containers from the helper, two hand-written tracks and a genre
		// container. The jc elements select the special container classes.
		List<MediaItem> items = parse(
				container("src", "object.container", "Radio", "<jc:providerID>P1</jc:providerID><jc:viewType>1</jc:viewType><jc:searchable>1</jc:searchable>")
				+ container("lock", "object.container", "Locked", "<jc:providerID>P2</jc:providerID><jc:loginMessage>Sign in first</jc:loginMessage>")
				+ container("al", "object.container.album.musicAlbum", "Rock &amp; Roll",
						"<dc:creator>Ada</dc:creator><upnp:albumArtURI>http://127.0.0.1:1/art/al</upnp:albumArtURI><jc:viewType>2</jc:viewType>")
				+ container("ar", "object.container.person.musicArtist", "Ada", "")
				+ container("pl", "object.container.playlistContainer", "Mine", "<jc:userPersisted>1</jc:userPersisted>")
				+ "<item id=\"t1\" parentID=\"al\"><dc:title>One</dc:title><upnp:class>" + TRACK + "</upnp:class><upnp:artist>Ada</upnp:artist>"
				+ "<dc:creator>Someone</dc:creator><upnp:album>Rock</upnp:album><res protocolInfo=\"http-get:*:audio/wav:*\" duration=\"0:03:45.700\""
				+ " size=\"10\" sampleFrequency=\"8000\">http://127.0.0.1:1/media/t1.wav?a=1&amp;b=2</res></item>"
				+ "<item id=\"t2\" parentID=\"al\"><dc:title>Two</dc:title><upnp:class>" + TRACK + "</upnp:class><dc:creator>Bob</dc:creator>"
				+ "<jc:mediaType>Radio</jc:mediaType></item>"
				+ container("g", "object.container.genre.musicGenre", "Jazz", ""));
		assertEquals(8, items.size());

		SourceContainer source = (SourceContainer) items.get(0);
		assertEquals("P1", source.getProviderID());
		assertEquals(MediaContainer.VIEW_TYPE_TABS, source.getViewType());
		assertTrue(source.getIsSearchable());
		// The container helper always writes parentID "0".
		assertEquals("0", source.getParentId());
		assertEquals(MediaItem.MEDIATYPE_CONTAINER, source.getType());

		assertEquals("Sign in first", ((LoginContainer) items.get(1)).getCustomMessage());

		AlbumContainer album = (AlbumContainer) items.get(2);
		// The XML entity &amp; is decoded in the title.
		assertEquals("Rock & Roll", album.getTitle());
		assertEquals("Ada", album.getArtist());
		assertEquals("http://127.0.0.1:1/art/al", album.getAlbumArtURI());
		assertEquals(MediaContainer.VIEW_TYPE_COVER_GRID, album.getViewType());
		assertFalse(album.getIsSearchable());

		assertTrue(items.get(3) instanceof ArtistContainer);
		assertTrue(((PlaylistContainer) items.get(4)).getIsUserPersisted());

		MediaTrack one = (MediaTrack) items.get(5);
		assertEquals(MediaItem.MEDIATYPE_TRACK, one.getType());
		assertEquals("Ada", one.getArtist());
		assertEquals("Rock", one.getAlbum());
		// The duration "0:03:45.700" becomes "3:45" for display and 225 seconds (3×60+45), with
		// the fraction dropped.
		assertEquals("3:45", one.getDuration());
		assertEquals(225, one.getSeconds());
		assertEquals("audio/wav", one.getResource("audio").getMimeType());
		// Entities in the resource URL are decoded too.
		assertEquals("http://127.0.0.1:1/media/t1.wav?a=1&b=2", one.getResource(0).getUrl());
		assertEquals(8000, one.getResource(0).getSampleRate());
		assertFalse(one.getIsRadio());

		MediaTrack two = (MediaTrack) items.get(6);
		// This track has no upnp:artist, so its dc:creator is used. The first track shows that
		// upnp:artist wins over dc:creator. A missing album reads "Unknown".
		assertEquals("Bob", two.getArtist());
		assertEquals("Unknown", two.getAlbum());
		// jc:mediaType "Radio" marks the track as radio, and it has no res element.
		assertTrue(two.getIsRadio());
		assertFalse(two.hasResources());

		// A genre has no class of its own, so it stays a plain MediaContainer and keeps its
		// upnp:class string.
		assertEquals(MediaContainer.class, items.get(7).getClass());
		assertEquals("object.container.genre.musicGenre", items.get(7).getClassName());

		// An empty DIDL-Lite document yields null, not an empty list.
		assertNull(parse(""));
	}

	/**
	 * Results go to one tab per class (or jc:customSearchClass), in order of first appearance; a new
	 * result keeps the tabs of classes seen again, empties them first, and drops the others.
	 */
	@Test
	public void searchResultsAreGroupedByClass() throws Exception {
		SearchResultsContainerFragmentAdapter adapter = new SearchResultsContainerFragmentAdapter(new SearchResultTabbedFragment());
		adapter.setResult(result(
				container("ar", "object.container.person.musicArtist", "Ada", "")
				+ container("al1", "object.container.album.musicAlbum", "First", "")
				+ item("t1", "Dawn", "")
				+ item("r1", "Radio One", "<jc:mediaType>radio</jc:mediaType>")
				+ item("p1", "Talk", "<jc:customSearchClass>Podcasts</jc:customSearchClass>")
				+ container("al2", "object.container.album.musicAlbum", "Second", "")
				+ item("t2", "Noon", "<jc:customSearchClass>tracks</jc:customSearchClass>")
				+ container("pl", "object.container.playlistContainer", "Mine", "")
				+ container("g", "object.container.genre.musicGenre", "Jazz", "")
				+ container("o", "object.container", "Misc", "")
				+ container("f", "object.container.storageFolder", "Folder", "")));
		// Tabs appear in order of first appearance. The radio item goes under Stations. The custom
		// class "tracks" joins the Tracks tab, while "Podcasts" opens its own tab. A plain
		// container falls under Other, and a class without a known tab shows its raw name.
		assertEquals(Arrays.asList("Artists", "Albums", "Tracks", "Stations", "Podcasts", "Playlists", "Genres", "Other",
				"object.container.storageFolder"), pageTitles(adapter));
		MediaContainer albums = container(adapter, 1), tracks = container(adapter, 2);
		assertEquals(Arrays.asList("First", "Second"), titles(albums));
		assertEquals(Arrays.asList("Dawn", "Noon"), titles(tracks));
		assertTrue(albums.getIsLoaded());
		// Each tab's container comes already loaded, with its total equal to its own item count.
		assertEquals(2, albums.getTotalMatches());

		// Page objects are kept so their identity can be checked after the next result.
		Object tracksPage = adapter.getItem(2), albumsPage = adapter.getItem(1);
		adapter.setResult(result(item("t3", "Dusk", "") + container("ar", "object.container.person.musicArtist", "Ada", "")));
		assertEquals(Arrays.asList("Tracks", "Artists"), pageTitles(adapter));
		// The Tracks tab is reused as the same fragment, now at index 0, and holds only the new
		// track.
		assertSame(tracksPage, adapter.getItem(0));
		assertEquals(Arrays.asList("Dusk"), titles(container(adapter, 0)));
		assertEquals(0, adapter.getItemPosition(tracksPage));
		// The dropped Albums page reports POSITION_NONE, so a pager removes it.
		assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(albumsPage));
	}

	/**
	 * Album art comes from the memory cache, else the disk cache (filling the memory cache), else the
	 * server; art the server cannot give shows the no-art picture and is cached nowhere.
	 */
	@Test
	public void artComesFromMemoryThenDiskThenServer() throws Exception {
		MediaServer server = AppHost.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String cached = "http://127.0.0.1:" + server.getPort() + "/art/al1/96";
		String missing = "http://127.0.0.1:" + server.getPort() + "/art/al2/96";
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xffcc0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 4×4 PNG is stored on disk under the first URL, so that view can be served without the
		// server.
		DiskImageCache.put(cached, png.toByteArray());

		RemoteImageView first = new RemoteImageView(activity), second = new RemoteImageView(activity), none = new RemoteImageView(activity);
		// prepare returns true when the image must still be loaded.
		assertTrue(first.prepare(cached));
		first.load(null);
		assertTrue(none.prepare(missing));
		none.load(null);
		// Pumps up to 100 × 50 ms until the first flipper shows child 1 (the image) and the other
		// shows child 2 (no art).
		for (int i = 0; i < 100 && (shown(first) != 1 || shown(none) != 2); i++) {
			AppHost.loop(50);
		}
		assertEquals(1, shown(first));
		assertNotNull(MemoryImageCache.get(cached));
		// The view shows the very bitmap now held in the memory cache, so the disk hit filled it.
		assertSame(MemoryImageCache.get(cached), first.getImageView().getDrawable());
		// With the image already in memory, prepare returns false, and one looper pass shows it
		// without a load call.
		assertFalse(second.prepare(cached));
		AppHost.loop(50);
		assertEquals(1, shown(second));
		assertSame(MemoryImageCache.get(cached), second.getImageView().getDrawable());

		assertEquals(2, shown(none));
		assertNull(MemoryImageCache.get(missing));
		// Failed art leaves no entry in either cache.
		assertNull(DiskImageCache.getBitmap(missing));
	}

	/** A container row reused for a plain container no longer shows the promoted playlist's icon or decorator. */
	@Test
	public void reusedContainerRowDropsThePlaylistArt() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity browser = AppHost.launch(8);
		// The root's first child is the Music source. Its provider id goes into jc:promotedByID so
		// that the playlist row shows the promoted art.
		SourceContainer music = (SourceContainer) ConnectionContext.getCurrentServer().getRootContainer().getChildAt(0);
		List<MediaItem> items = parse(container("pl", "object.container.playlistContainer", "Picks", "<jc:promotedByID>" + music.getProviderID()
				+ "</jc:promotedByID>") + container("g", "object.container.genre.musicGenre", "Jazz", ""));
		ContainerListItemView row = new ContainerListItemView(browser);
		row.setContainer((MediaContainer) items.get(0), false);
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon_decorator).getVisibility());
		// The same row is reused for a genre, and both the decorator and the album art must hide
		// again.
		row.setContainer((MediaContainer) items.get(1), false);
		assertEquals(View.GONE, row.findViewById(R.id.icon_decorator).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.album_art).getVisibility());
	}

	// ----- helpers -----

	private static final class Load implements ContainerLoaderListener {
		int successes;
		/**
		 * String.valueOf turns a null message into the text "null", so any error call still makes
		 * the field non-null and ends await.
		 */
		String error;

		public void OnLoadSuccess(MediaContainer container) {
			successes++;
		}

		public void OnLoadError(String message) {
			error = String.valueOf(message);
		}
	}

	/**
	 * Starts the request and returns the listener at once. Results arrive only as the looper runs.
	 */
	private static Load load(MediaContainer container) {
		Load load = new Load();
		RemoteContainerLoader.loadNextPage(container, load);
		return load;
	}

	/**
	 * Waits up to 300 × 100 ms, 30 seconds in all, and returns silently on timeout, leaving the
	 * assertions that follow to report it.
	 */
	private static void await(Load... loads) {
		for (int i = 0; i < 300; i++) {
			boolean done = true;
			for (Load load : loads) {
				// Done only when every load has had a success or an error.
				done &= load.successes > 0 || load.error != null;
			}
			if (done) {
				return;
			}
			AppHost.loop(100);
		}
	}

	private static List<MediaItem> children(MediaContainer container) {
		List<MediaItem> items = new ArrayList<MediaItem>();
		for (int i = 0; i < container.getChildCount(); i++) {
			items.add(container.getChildAt(i));
		}
		return items;
	}

	private static List<String> titles(MediaContainer container) {
		List<String> titles = new ArrayList<String>();
		for (MediaItem item : children(container)) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	/**
	 * Builds one DIDL container whose parentID is always "0". The extra text is inserted raw,
	 * before the closing tag.
	 */
	private static String container(String id, String upnpClass, String title, String extra) {
		return "<container id=\"" + id + "\" parentID=\"0\"><dc:title>" + title + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
				+ extra + "</container>";
	}

	/**
	 * Builds one music track with a single WAV resource named after the id. The extra text goes
	 * before the res element.
	 */
	private static String item(String id, String title, String extra) {
		return "<item id=\"" + id + "\" parentID=\"x\"><dc:title>" + title + "</dc:title><upnp:class>" + TRACK + "</upnp:class>" + extra
				+ "<res protocolInfo=\"http-get:*:audio/wav:*\">http://127.0.0.1:1/media/" + id + ".wav</res></item>";
	}

	/**
	 * Wraps the body in a DIDL-Lite root that declares the dc, upnp and jc namespaces. The
	 * fragments must use exactly these prefixes.
	 */
	private static List<MediaItem> parse(String body) throws Exception {
		return new DIDLItemParserPull().parseResult(new StringReader("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
				+ " xmlns:jc=\"urn:welronor.com:metadata-1-0\">" + body + "</DIDL-Lite>"));
	}

	/**
	 * Fills a search container directly from parsed items, with no server involved, so the adapter
	 * can be fed any result.
	 */
	private static MediaContainer result(String body) throws Exception {
		SearchResultContainer result = new SearchResultContainer("Search", "music");
		for (MediaItem item : parse(body)) {
			result.addChild(item);
		}
		return result;
	}

	private static List<String> pageTitles(SearchResultsContainerFragmentAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getPageTitle(i).toString());
		}
		return titles;
	}

	private static MediaContainer container(SearchResultsContainerFragmentAdapter adapter, int position) {
		// Each adapter page is a ContainerListViewFragment, and its container holds that tab's
		// items.
		return ((ContainerListViewFragment) adapter.getItem(position)).getContainer();
	}

	private static int shown(RemoteImageView view) {
		// The index of the flipper child on display: the tests expect 1 for a shown image and 2
		// for the no-art picture.
		return ((ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild();
	}
}
