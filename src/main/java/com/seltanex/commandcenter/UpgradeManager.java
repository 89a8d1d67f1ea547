/*
 * Runs as a background task that fetches an upgrade manifest over the carrier control protocol. It
 * then downloads the newer application jar and any missing dependency jars beside the running
 * code, writes a launch command line, and asks the user whether to restart. Every fetch goes
 * through SynchronizedRemoteFileRequest, which sends a MsgGetRemoteFile and waits on a one-slot
 * queue for the listener callback to hand over a checksum-verified reply, resending on bad replies
 * a bounded number of times. UpgradeManifest parses the tab- and newline-separated manifest text.
 * Dialogs are handed to the Swing event thread with invokeLater.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Checks for and downloads upgrades.
 */
final class UpgradeManager implements Runnable {
	
	private static final String LOG_ID = UpgradeManager.class.getSimpleName();
	/**
	 * A file with this relative name in the working directory disables the whole upgrade check.
	 */
	private static final File   NO_UPGRADE_REQUEST = new File("no_auto_upgrade");
	private static final String CMD_FILE_NAME = "command_line.txt";
	
	private final URL[]                  upgradeURLs;
	private final CarrierControlProtocol protocol;
	
	/**
	 * Both values are read from CommandCenter statics here, so the protocol must exist before this
	 * object is built.
	 */
	UpgradeManager() {
		this.upgradeURLs = CommandCenter.getUpgradeURLs();
		this.protocol    = CommandCenter.carrierControlProtocol;
	}
	
	@Override public void run() {
		if (NO_UPGRADE_REQUEST.exists()) {
			return;
		}
		
		Log.info(LOG_ID, "Starting upgrade manager");
		final UpgradeManifest manifest = getUpgradeManifest();
		if (manifest != null && manifest.hasVersion()) {
			// Proceeds only when the manifest version differs from the built-in literal and
			// Utilities.compareVersions returns true for that pair.
			if (!"1.1.38".equals(manifest.getVersion()) && Utilities.compareVersions("1.1.38", manifest.getVersion())) {
				final String executionPath = getExecutionPath();
				// Figure out what to save and where to save it
				final HashMap<Path, String> path2url = new HashMap<>();
				final String appFileName = String.format("CommandCenter-%s.jar", manifest.getVersion());
				// The main jar is always queued; dependency jars below are queued only when no
				// file of that name exists yet.
				path2url.put(constructSavePath(executionPath, appFileName), manifest.getURL());
				for (final String url : manifest.getJarURLs()) {
					final String filename = Utilities.extractFilenameFromURL(url);
					final Path path = constructSavePath(executionPath, filename);
					if (path != null && !path.toFile().exists()) {
						path2url.put(path, url);
					}
				}
				// Download & save upgrades
				final List<Boolean> results = new ArrayList<>();
				// Downloads run one after another on this thread, and each may block up to the
				// request timeout.
				path2url.forEach((path, url) -> results.add(getAndSave(path, url)));
				// Handle the results
				if (results.stream().filter(succes -> succes).count() != path2url.size()) {
					Log.error(LOG_ID, "Unable to download the upgrade.");
					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(CommandCenter.frame, TR.get("Unable to retrieve upgrade"), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
					});
				} else {
					// Save command line argument (so all upgrades are loaded)
					final String cmd = String.format("%s -jar %s", manifest.getCommandLineArgument(), appFileName);
					final Path cmdPath = constructSavePath(executionPath, CMD_FILE_NAME);
					if (cmdPath != null) {
						try {
							FileUtils.writeFile(cmdPath.toFile(), cmd);
						} catch (IOException ex) {
							Log.error(LOG_ID, "Full upgrade downloaded. Could not write to command_line.txt", ex);
						}
					}
					// Notify the user
					SwingUtilities.invokeLater(() -> {
						final String applicationName = CommandCenter.SMARTZONE ? "SmartZone" : "Command Center";
						final String confirmationMessage = TR.get(String.format("A new version of %s has been downloaded.%nWould you like to restart the application to use the new version?", applicationName));
						final int option = JOptionPane.showConfirmDialog(CommandCenter.frame, confirmationMessage, TR.get("Software Update"), JOptionPane.OK_CANCEL_OPTION);
						if (option == JOptionPane.OK_OPTION) {
							Log.info(LOG_ID, "Upgrade finished. Restarting to launch new version.");
							// Exits the JVM with status 1 once the user confirms.
							System.exit(1);
						} else {
							Log.info(LOG_ID, "Upgrade finished. New version will be used on next restart");
						}
					});
				}
			}
		}
	}
	
	/**
	 * True only when a non-empty reply was received and written to a file that did not exist
	 * before; a malformed URL, an empty or timed-out reply, or an existing file all give false.
	 */
	private boolean getAndSave(final Path path, final String url) {
		SynchronizedRemoteFileRequest request;
		try {
			request = new SynchronizedRemoteFileRequest(protocol, url);
		} catch (MalformedURLException ex) {
			Log.warn(LOG_ID, String.format("Invalid URL for %s", path.getFileName()), ex);
			return false;
		}
		
		final byte[] response = request.getResponse();
		if (response != null && response.length > 0) {
			try {
				Files.write(path, response, StandardOpenOption.CREATE_NEW);
				return true;
			} catch (IOException ex) {
				Log.warn(LOG_ID, String.format("Error saving %s", path.getFileName()), ex);
				return false;
			}
		}
		
		return false;
	}
	
	private UpgradeManifest getUpgradeManifest() {
		// Tries each configured URL in order and parses the first non-empty reply; null when none
		// answers.
		for (final URL url : upgradeURLs) {
			final SynchronizedRemoteFileRequest request = new SynchronizedRemoteFileRequest(protocol, url);
			final byte[] data = request.getResponse();
			if (data != null && data.length > 0) {
				return new UpgradeManifest(data);
			}
		}
		
		return null;
	}
	
	/**
	 * Avoids a doubled separator when the directory already ends with one; an empty directory, as
	 * getExecutionPath returns on failure, yields the separator followed by the file name.
	 */
	private static Path constructSavePath(final String directory, final String fileName) {
		String strPath = "";
		if (directory.endsWith(File.separator)) {
			strPath = String.format("%s%s", directory, fileName);
		} else {
			strPath = String.format("%s%s%s", directory, File.separator, fileName);
		}
		
		if (!"".equals(strPath)) {
			return new File(strPath).toPath();
		}
		return null;
	}
	
	private static String getExecutionPath() {
		String path = "";
		try {
			// For a jar the code source is the jar file, so its parent directory is used; for a
			// classes directory the directory itself is used.
			final File location = new File(UpgradeManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			path = (location.isFile() ? location.getParentFile() : location).getPath();
		} catch (SecurityException | URISyntaxException ex) {
			Log.warn(LOG_ID, "Failed to find the execution path of Command Center", ex);
		}
		return path;
	}
	
	// ***************************************************************************************
	//                                   INNER CLASS
	// ***************************************************************************************
	
	static class SynchronizedRemoteFileRequest extends CarrierControlPacketHandler {
		
		private static final String LOG_ID = SynchronizedRemoteFileRequest.class.getSimpleName();
		/**
		 * The counter is checked before it increments, so values 0, 1 and 2 resend and the fourth
		 * bad reply gives up: at most four sends in total.
		 */
		private static final int MAX_NUM_ATTEMPTS = 3;
		private static final long REQUEST_TIMEOUT = 60;
		private static final TimeUnit REQUEST_TIMEOUT_TIME_UNIT = TimeUnit.MINUTES;
		
		private final CarrierControlProtocol        protocol;
		private final MsgGetRemoteFile              request;
		private final ExecutorService               downloadService;
		/**
		 * One-slot handoff from the protocol listener callback to the waiting doRequest.
		 */
		private final ArrayBlockingQueue<MsgGetRemoteFile> queue;
		private final AtomicInteger                 retryCounter;
		
		SynchronizedRemoteFileRequest(final CarrierControlProtocol protocol, final String url) throws MalformedURLException {
			this(protocol, new URL(url));
		}
		
		SynchronizedRemoteFileRequest(final CarrierControlProtocol protocol, final URL url) {
			this.protocol = protocol;
			request = new MsgGetRemoteFile();
			request.requestURL(url);
			
			// The thread name includes the URL so teardown can tell whether it is running on this
			// executor's thread.
			downloadService = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, getThreadName()));
			queue = new ArrayBlockingQueue<>(1);
			retryCounter = new AtomicInteger(0);
		}
		
		/**
		 * Blocks the caller up to 60 minutes and returns the bytes, an empty array if the send
		 * failed, or null on timeout, interruption or execution error; a still-running task is
		 * cancelled with interruption so its queue wait ends.
		 */
		public byte[] getResponse() {
			byte[] response = null;
			final Future<byte[]> futureResponse = downloadService.submit(this::doRequest);
			try {
				response = futureResponse.get(REQUEST_TIMEOUT, REQUEST_TIMEOUT_TIME_UNIT);
			} catch (InterruptedException ex) {
				Log.warn(LOG_ID, "Response was interrupted", ex);
				Thread.currentThread().interrupt();
			} catch (TimeoutException ex) {
				Log.warn(LOG_ID, String.format("Failed to fetch %s in the alloted time limit", request.getURL().toExternalForm()), ex);
			} catch (ExecutionException ex) {
				Log.warn(LOG_ID, "Error executing request", ex);
			} finally {
				if (!futureResponse.isDone()) {
					futureResponse.cancel(true);
				}
			}
			return response;
		}
		
		@Override
		public void getRemoteFile(final MsgGetRemoteFile msg) {
			// Typecheck
			if (msg.isResponse() && msg.getFileName().equals(request.getFileName())) {
				if (!isValidResponse(msg)) {
					if (msg.hasException()) {
						Log.warn(LOG_ID, "There was an error fetching " + msg.getURL().toExternalForm(), msg.getException());
					}
					
					// Can retry this
					if (retryCounter.getAndIncrement() < MAX_NUM_ATTEMPTS) {
						try {
							protocol.send(request);
						} catch (IOException ex) {
							Log.warn(LOG_ID, "Failed to send request", ex);
							teardown();
						}
					} else {
						Log.info(LOG_ID, "Failed to fetch %s after %d attempts", request.getURL().toExternalForm(), MAX_NUM_ATTEMPTS);
						// Nothing is put in the queue after giving up, so doRequest keeps waiting
						// until getResponse's timeout cancels it.
						teardown();
					}
				} else {
					// Otherwise, it's valid
					try {
						// With capacity 1, a second valid reply blocks here until doRequest has
						// taken the first.
						queue.put(msg);
					} catch (InterruptedException ex) {
						Log.warn(LOG_ID, "Failed to dispatch msg for " + msg.getURL().toExternalForm(), ex);
						teardown();
						Thread.currentThread().interrupt();
					}
				}
			}
		}
		
		private byte[] doRequest() {
			byte[] data = new byte[0];
			
			// The listener is registered before sending so an early reply is not missed.
			setup();
			try {
				protocol.send(request);
			} catch (IOException ex) {
				Log.warn(LOG_ID, "Failed to send request", ex);
				teardown();
				return data;
			}
			
			MsgGetRemoteFile response = null;
			try {
				// Waits with no timeout of its own; the bound comes from getResponse cancelling
				// the future.
				response = queue.take();
			} catch (InterruptedException ex) {
				Log.warn(LOG_ID, ex);
				Thread.currentThread().interrupt();
			}
			
			if (response != null) {
				data = response.getData();
			}
			teardown();
			
			return data;
		}
		
		private void setup() {
			protocol.addListener(this);
		}
		
		private void teardown() {
			// For a teardown from the listener method (getRemoteFile), we cannot shutdown the executor
			// since we are still running on the thread that getRemoteFile is using.
			if (!Thread.currentThread().getName().equals(getThreadName())) {
				if (!downloadService.isShutdown()) {
					Log.info(LOG_ID, "Attempting to shutdown download service for %s", request.getURL().toExternalForm());
					downloadService.shutdown();
					try {
						if (!downloadService.awaitTermination(30, TimeUnit.SECONDS)) {
							downloadService.shutdownNow();
							if (!downloadService.awaitTermination(30, TimeUnit.SECONDS)) {
								Log.warn(LOG_ID, "Failed to shutdown the download service for %s", request.getURL().toExternalForm());
								Thread.currentThread().interrupt();
							}
						}
					} catch (InterruptedException ex) {
						Log.warn(LOG_ID, ex);
						Thread.currentThread().interrupt();
					}
				}
			}
			// Listener removal runs on every path, whichever thread calls teardown.
			protocol.removeListener(this);
		}
		
		private String getThreadName() {
			return String.format("Download: %s (%d)", request.getURL().toExternalForm(), downloadService.hashCode());
		}
		
		/**
		 * A reply counts only if it is not a request, carries no exception, and has data whose
		 * CRC32 equals the checksum sent with it.
		 */
		private boolean isValidResponse(final MsgGetRemoteFile response) {
			if (response.isRequest() || response.hasException()) {
				return false;
			} else if (response.hasData()) {
				final CRC32 checksum = new CRC32();
				checksum.update(response.getData(), 0, response.getData().length);
				return (checksum.getValue() == response.getChecksum());
			} else {
				return false;
			}
		}
		
	}
	
	private static class UpgradeManifest {
		
		private static final Pattern NEW_LINE = Pattern.compile("\n");
		private static final Pattern FIELDS = Pattern.compile("\t");
		
		private final String version;
		private final String url;
		private final String[] jarURLs;
		private final String commandLineArgument;
		
		UpgradeManifest(final byte[] bytes) {
			this(new String(bytes, StandardCharsets.UTF_8));
		}
		
		private UpgradeManifest(final String data) {
			this(NEW_LINE.split(data));
		}
		
		private UpgradeManifest(final String[] lines) {
			final String[] parts = FIELDS.split(lines[0]);
			version = parts[0];
			url = parts[1];
			jarURLs = (lines.length > 1 ? FIELDS.split(lines[1]) : new String[0]);
			commandLineArgument = lines.length > 2 ? lines[2] : "";
		}
		
		public String getVersion() {
			return version;
		}
		
		public boolean hasVersion() {
			return version != null && !"".equals(version);
		}
		
		public String getURL() {
			return url;
		}
		
		public String[] getJarURLs() {
			return jarURLs;
		}
		
		public String getCommandLineArgument() {
			return commandLineArgument;
		}
		
	}

}
