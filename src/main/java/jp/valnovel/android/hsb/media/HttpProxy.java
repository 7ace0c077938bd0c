package jp.valnovel.android.hsb.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class HttpProxy {
	private ServerSocket localServer = null;

	private Socket localSocket = null;

	private InputStream in_localSocket;
	private OutputStream out_localSocket;

	/**
	 * Used by the proxy thread after each reply and by getLocalURL and clean to stop a transfer;
	 * closing a socket makes a read blocked on it in the thread throw.
	 */
	private OnFinishListener finishListener = new OnFinishListener() {

		@Override
		public void onFinishListener() {
			MATLog.d(Valnovel_Test_P2.TAG, "..........release all..........");
			try {
				if (in_localSocket != null) in_localSocket.close();
				if (out_remoteSocket != null) out_remoteSocket.close();

				if (in_remoteSocket != null) in_remoteSocket.close();
				if (out_localSocket != null) out_localSocket.close();

				if (localSocket != null) localSocket.close();
				if (remoteSocket != null) remoteSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	};

	// 默认HTTP服务端口
	private static final int HTTP_PORT = 80;

	private static final String LOCAL_IP_ADDRESS = "127.0.0.1";

	private int local_ip_port;

	private String remoteHost;

	private int remotePort = HTTP_PORT;

	private Socket remoteSocket = null;

	private SocketAddress address;
	private InputStream in_remoteSocket;
	private OutputStream out_remoteSocket;

	private Security security;

	private HttpProxy() {
		try {
			// Port 0 lets the system choose a free port; a backlog of 1 queues at most one pending
			// player connection.
			localServer = new ServerSocket(0, 1,
					InetAddress.getByName(LOCAL_IP_ADDRESS));

			local_ip_port = localServer.getLocalPort();

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized String getLocalURL(String url) {
		// While set, the thread's read loops stop at their next read; it is cleared again just
		// before the new URL is returned.
		interrupt = true;
		String songId = getSongId(url);
		
		security = new Security();
		// The song ID is the file name between the last '/' and the last '.', and it must parse as
		// a long.
		security.setSongID(Long.parseLong(songId));
		
		// A previous song is torn down first: connections closed, its partial file deleted, its
		// response cleaned.
		if (null != remoteResponse) {
			finishListener.onFinishListener();
			MATLog.d(Valnovel_Test_P2.TAG, "play new song!");
			deleteUnCompleteFile();
			remoteResponse.clean();
			remoteResponse = null;
		} 
		remoteResponse = new RemoteHttpResponse(getSongId(url));
		if(unSecurityResponse == null) {
			unSecurityResponse = new UnSecurityRemotyResponse();
		} else {
			MATLog.d(Valnovel_Test_P2.TAG, "close prev inputstream or outputstream!");
			finishListener.onFinishListener();
			// Reset so that the next reply is parsed from its header again instead of being
			// decoded directly.
			unSecurityResponse.isEntity = false;
		}
		if (null != out_remoteSocket) {
			finishListener.onFinishListener();
		}

		final URI originalURI = URI.create(url);
		remoteHost = originalURI.getHost();
		remotePort = -1 != originalURI.getPort() ? originalURI.getPort() : HTTP_PORT;

		String result;
		if (-1 != originalURI.getPort()) {
			result = url.replace(
					remoteHost + ":" + originalURI.getPort(),
					LOCAL_IP_ADDRESS + ":" + local_ip_port);
		} else {
			result = url.replace(remoteHost, LOCAL_IP_ADDRESS + ":"
					+ local_ip_port);
		}

		interrupt = false;
		return result;
	}

	private boolean interrupt = false;
	private Thread proxyThread = null;
	
	public void startProxy() throws IOException {
		proxyThread = new Thread() {
			public void run() {
				byte[] local_request = new byte[1024];
				byte[] remote_reply = new byte[1024];
				int bytes_read = 0;

				while (PROXY_RUNNING) {
					try {
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........localSocket wait connect!..........");
						localSocket = localServer.accept();
						RemoteHttpResponse connResponse;
						// Takes a snapshot of the current response under the monitor, so the reply
						// loop can tell if getLocalURL or clean replaced it.
						synchronized (HttpProxy.this) {
							connResponse = remoteResponse;
						}
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........localSocket connected..........");

						in_localSocket = localSocket.getInputStream();
						out_localSocket = localSocket.getOutputStream();
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........init local Socket I/O..........");

						String buffer = "";
						while (true) {
							// Read request from local client
							bytes_read = in_localSocket.read(local_request);

							if (bytes_read == -1 || interrupt) {
								// no more client request
								break;
							}
							String str = new String(local_request, 0, bytes_read);
							MATLog.d("localSocket---->", str);

							buffer += str;
							if (buffer.contains("GET")
									&& buffer.contains("\r\n\r\n")) {

								buffer = buffer.replace(LOCAL_IP_ADDRESS,
										remoteHost);
								break;
							}
						}
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........local finish receive..........");
						// A fresh remote connection is opened for every accepted player
						// connection.
						remoteSocket = new Socket();

						// The port the original URL named, or port 80 by default.
						address = new InetSocketAddress(remoteHost, remotePort);
						remoteSocket.connect(address);
						
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........remote Server connected..........");
						in_remoteSocket = remoteSocket.getInputStream();
						out_remoteSocket = remoteSocket.getOutputStream();

						out_remoteSocket.write(buffer.getBytes());
						out_remoteSocket.flush();
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........local start to receive..........");

						while (true) {
							// Read reply from remote server
							bytes_read = in_remoteSocket.read(remote_reply);

							if (bytes_read == -1 || interrupt) {
								// no more data to read
								break;
							}

							byte[] realInfo;
							synchronized (HttpProxy.this) {
							// Relaying stops if the song changed or was cleaned since this
							// connection began, or if its download is already complete.
							if(remoteResponse == null || remoteResponse != connResponse) {
								break;
							} else {
								if(remoteResponse != null && remoteResponse.isDownloadOver()) {
									break;
								}
							}
							// send to local client
							MATLog.d(Valnovel_Test_P2.TAG,
									"..........recevie data length = " + bytes_read);

							// Only the bytes actually read are copied; until isEntity is set,
							// chunks go through getPaserContent, and after that each chunk is
							// decoded in place.
							realInfo = Arrays.copyOf(remote_reply, bytes_read);
							if(unSecurityResponse.isEntity) {
								security.decode(realInfo);
							} else {
								realInfo = unSecurityResponse.getPaserContent(realInfo, security);
							} 
							
							// Caching happens only when MATConfig.ALLOW_CACHE is on, and still
							// inside the monitor, so clean cannot drop the response mid-write.
							if(MATConfig.ALLOW_CACHE && remoteResponse != null) {
								remoteResponse.saveMusicToLocal(realInfo);
							}
							}
							// Written outside the monitor, so a slow player does not block
							// getLocalURL or clean.
							out_localSocket.write(realInfo);
							out_localSocket.flush();
						}
						
						MATLog.d(Valnovel_Test_P2.TAG,
								"..........over..........");
						// After a normal end both connections are closed, and the loop goes back
						// to accept the next player request.
						finishListener.onFinishListener();
					} catch (IOException e) {
						// An I/O failure, including one caused by sockets closed from another
						// thread, deletes the song file if its download was not finished.
						deleteUnCompleteFile();
						e.printStackTrace();
					}

				}
			}
		};
		
		proxyThread.start();

	}

	private static HttpProxy httpProxy = null;

	public static boolean PROXY_RUNNING = false;

	private RemoteHttpResponse remoteResponse;

	private UnSecurityRemotyResponse unSecurityResponse;

	/**
	 * Created lazily on the first call.
	 */
	public static HttpProxy getHttpProxyInstance() {
		if (null == httpProxy) {
			httpProxy = new HttpProxy();
		}

		return httpProxy;
	}

	private interface OnFinishListener {
		void onFinishListener();
	}
	
	public static String getSongId(String url) {
		int beginIndex = url.lastIndexOf("/") + 1;
		int endIndex = url.lastIndexOf(".");

		return url.substring(beginIndex, endIndex);
	}

	public void deleteUnCompleteFile() {
		// Completed downloads are kept; only a partly written song file is removed.
		if(remoteResponse != null && !remoteResponse.isDownloadOver()) {
			remoteResponse.deleteSongFile();
		}
	}
	
	/**
	 * Runs under the same monitor as the reply loop, so once remoteResponse is null the thread
	 * stops at its next chunk.
	 */
	public synchronized void clean() {
		MATLog.d(Valnovel_Test_P2.TAG, "clean proxy!");
		if(remoteResponse != null) {
			finishListener.onFinishListener();
			deleteUnCompleteFile();
			remoteResponse.clean();
			remoteResponse = null;
		} 
	}
}
