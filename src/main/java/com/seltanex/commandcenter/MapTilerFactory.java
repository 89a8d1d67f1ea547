package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.TileCache;
import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * <p>
 * MapTilerFactory is used for creating TileFactory used by BoardMapPanel to render Mapviews in the Mapcontrol view. We will be using
 * MapTiler API for creating DefaultTileFactory object.
 *
 * </p>
 */
public class MapTilerFactory extends DefaultTileFactory
{
	public static final int MAX_ZOOM = 20;

	private static final String apiKey = "YOUR_MAPTILER_API_KEY";

	/** Where the tiles come from (setting seltanex.mapTileUrl); the map's style and the tile follow. */
	public static final String TILE_SERVER = System.getProperty("seltanex.mapTileUrl", "https://api.maptiler.com/maps/");

	public MapTilerFactory()
	{
		super(streetInfo);
		setTileCache(new MapTilerCache());
	}

	public MapTilerFactory(TileFactoryInfo info)
	{
		super(info);
		setTileCache(new MapTilerCache());
	}

	/**
	 * Minimum zoom 1, maximum and total map zoom MAX_ZOOM, and 512-pixel tiles.
	 */
	public static final TileFactoryInfo streetInfo = new TileFactoryInfo(1, MAX_ZOOM,MAX_ZOOM, 512, true, true,
			// tile size is 512 x 512
			TILE_SERVER + "streets/", // url
			"x", "y", "z") // named parameters to put in the url
	{
		int subdomainIndex = 0;

		// Viewer zoom 3 requests level 17 (20 - 3); x and y pass through unchanged.
		@Override
		public String getTileUrl(int x, int y, int zoom)
		{
			// The maptiler uses the reverse on zoom level to openstreet.They have divided the tiles in 512x512 size instead of 256 x 256. So
			// changing the zoom levels accordingly.
			int effective_zoom = MAX_ZOOM - zoom;
			// The URL has three parts: the tile path, the tile format and the API key
			String url = this.baseURL + effective_zoom + '/' + x + '/' + y + '.' + "png" + "?key=" + apiKey;
			return url;
		}
	};

	public static final TileFactoryInfo aerialInfo = new TileFactoryInfo(5, MAX_ZOOM,MAX_ZOOM, 512, true, true,
			// tile size is 512 x 512
			TILE_SERVER + "hybrid/", // url
			"x", "y", "z") // named parameters to put in the url
	{
		int subdomainIndex = 0;

		@Override
		public String getTileUrl(int x, int y, int zoom)
		{
			// The maptiler uses the reverse on zoom level to openstreet.They have divided the tiles in 512x512 size instead of 256 x 256. So
			// changing the zoom levels accordingly.
			int effective_zoom = MAX_ZOOM - zoom;
			// Same layout as the street tiles, but from the hybrid map and in JPEG.
			String url = this.baseURL + effective_zoom + '/' + x + '/' + y + '.' + "jpg" + "?key=" + apiKey;
			return url;
		}
	};

	/**
	 * Two-level cache: a HashMap in memory, then files on disk named by the MD5 of the URL path.
	 */
	private class MapTilerCache extends TileCache
	{
		// 21 days
		private static final long TILE_EXPIRATION_WINDOW = 1814400000L;
		final String cacheDirectoryName = ".cache" + File.separator +
							"map" + File.separator +
							"maptiler";

		final File cacheDirectory = new File(cacheDirectoryName);

		HashMap<String, BufferedImage> memCache = new HashMap<String, BufferedImage>();

		@Override
		public BufferedImage get(URI uri) throws IOException
		{
			String cache_name = urlToCacheName(uri);

			// Check in the in-memory cache.
			if (memCache.containsKey(cache_name))
			{
				return memCache.get(cache_name);
			}


			if (!cacheDirectory.exists())
			{
				return blankIfUnreachable(uri);
			}

			File f = new File(cacheDirectoryName + File.separator + cache_name);
			// A file written at time T is used until T plus 21 days. From then on, get returns
			// null as a cache miss, and the next put overwrites the file.
			if (!f.canRead() || f.lastModified() + TILE_EXPIRATION_WINDOW <= System
					.currentTimeMillis())
			{
				return blankIfUnreachable(uri);
			}

			BufferedImage image = ImageIO.read(f);

			if (image != null)
			{
				memCache.put(cache_name, image);
			}

			return image;
		}

		private String urlToCacheName(URI uri)
		{
			// Only the path is hashed, so the query string with the key does not affect the name.
			// The ".png" suffix is used for JPEG tiles too.
			String cache_name = uri.getPath();
			try
			{
				cache_name = Utilities.getMD5(cache_name) + ".png";
			}
			catch (RuntimeException ex) // util.Utilities.getMD5 throws no checked exceptions
			{
				Log.error(LOG_ID, ex);
				// simplify file name (shouldn't happen)
				cache_name = cache_name.replaceAll("/", "_");
			}
			return cache_name;
		}

		@Override
		public void needMoreMemory()
		{
			// Only the in-memory map is dropped; disk files stay and are read back on demand.
			memCache.clear();
		}

		@Override
		public void put(URI uri, byte[] data, BufferedImage image)
		{
			// Put into the in-memory cache.
			String cache_name = urlToCacheName(uri);
			// Storing in memory first keeps the tile available even if the disk write fails.
			memCache.put(cache_name, image);

			if (!cacheDirectory.exists())
			{
				cacheDirectory.mkdirs();
			}

			// mkdirs may fail; the tile then lives in memory only.
			if (!cacheDirectory.exists())
			{
				return;
			}

			File f = new File(cacheDirectoryName + File.separator + cache_name);
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(data);
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

	}

	public static final String LOG_ID = "MB_TF";

	/** Shown in place of tiles while the tile server can't be reached, so the map stays blank. */
	private static final BufferedImage BLANK_TILE = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
	static
	{
		Graphics g = BLANK_TILE.getGraphics();
		g.setColor(new Color(0xE8, 0xE8, 0xE8));
		g.fillRect(0, 0, 512, 512);
		g.dispose();
	}
	private static boolean tileServerReachable = true;
	private static long tileServerCheckedAt = 0;

	/**
	 * A cache miss: null lets the tile be fetched, while the tile server can be reached; else the
	 * blank tile. Whether it can be reached is checked (a connection, 3 s at most) once a minute at
	 * most, and a change is logged once instead of a failure for each tile.
	 */
	private static synchronized BufferedImage blankIfUnreachable(URI uri)
	{
		long now = System.currentTimeMillis();
		if (now - tileServerCheckedAt > 60000)
		{
			tileServerCheckedAt = now;
			int port = uri.getPort() != -1 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 443;
			boolean reachable;
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
				reachable = true;
			}
			catch (IOException | IllegalArgumentException ex)
			{
				reachable = false;
			}
			if (reachable != tileServerReachable)
				Log.warn(LOG_ID, "Map tiles %s %s", reachable ? "can be had again from" : "can't be had (the map stays blank) from", uri.getHost());
			tileServerReachable = reachable;
		}
		return tileServerReachable ? null : BLANK_TILE;
	}

}
