/*
 * Runs a local HTTP proxy on the loopback address that a media player fetches from in place of the
 * remote server, passing each response back with its entity bytes run through Security.decode.
 * getLocalURL records the remote host, port and song id and rewrites the URL to point at the
 * proxy. One selector thread then walks each connection through accept, reading the player's GET,
 * connecting to the server, sending the request and relaying the response. A Holder attached to
 * both of a connection's selection keys carries its channels, buffer, stage and Security object
 * between these steps. close stops the loop and releases every channel.
 */
package jp.valnovel.android.hsb.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class NIOHttpProxy implements Runnable {
	
    /**
     * The proxy binds only to this loopback address, and getLocalURL and writeToRemote use it to
     * rewrite URLs and request text.
     */
    private final String PROXY_SERVER_ADDRESS = "127.0.0.1";
    
    /**
     * These three fields are set by getLocalURL and read on the proxy thread when a player request
     * arrives, so getLocalURL must run before the player connects.
     */
    private  String REMOTE_SERVER_ADDRESS;
    private  int local_ip_port;
    private  int remoteServerPort;
    
    /**
     * Milliseconds run waits in select before treating a round as idle.
     */
    private final int SELECT_TIME_OUT = 6000;
    /**
     * Used when the original URL names no port.
     */
    private final int REMOTE_SERVER_PORT = 80;
    
    /**
     * Every Holder starts with this one buffer, so all connections read and write through the same
     * 2048 bytes.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(2048);

    private ServerSocketChannel pxySctChannel = null;
       
    /**
     * Cleared by close so the select loop in run stops after its current pass.
     */
    private volatile boolean isRunning = true;
   
    /**
     * Filled by accept and emptied only by shutdown, which walks it to close every connection.
     */
    private ArrayList<Holder> holderList = new ArrayList<Holder>();
    
    private Selector selector;
    
    private Thread pxyThread;
    
    /**
     * Parsed from the URL in initSecurite and given to each new Security object in
     * readFromMediaPlayer.
     */
    long songid;

	/**
	 * Created lazily by getProxy and reset to null by close, so the next getProxy call builds and
	 * starts a new proxy.
	 */
	private static NIOHttpProxy proxy = null;

    enum OperType{READ_PLAYER,READ_REMOTE,WRITE_PLAYER,WRITE_REMOTE,REMOTE_CONNECT};
 
    /**
     * State for one player connection and its server connection; the same Holder is attached to
     * the player key and later to the server key, and operType tells run which handler a ready key
     * belongs to.
     */
    class Holder {

        public SocketChannel localSctCha;
        public SocketChannel remoteSctCha;
        public ByteBuffer bteBuffer = buffer;
        public OperType operType;
        public RemoteHttpResponse2 httpResponse = new RemoteHttpResponse2();
        public Security sec;
        public String request;
    }
    
    /**
     * Binding to port 0 lets the system pick a free port, which is read back into local_ip_port
     * for the rewritten URL; the thread is only created here and started by getProxy.
     */
    private NIOHttpProxy() throws IOException{
        
        selector = Selector.open();

        pxySctChannel = ServerSocketChannel.open();
        pxySctChannel.configureBlocking(false);
        pxySctChannel.socket().bind(new InetSocketAddress(
        		Inet4Address.getByAddress(getByteArray(PROXY_SERVER_ADDRESS, ".")), 0));
        pxySctChannel.register(selector, SelectionKey.OP_ACCEPT);
        local_ip_port = pxySctChannel.socket().getLocalPort();
        
        pxyThread = new Thread(this);
        pxyThread.setName("PlayerProxy");
    }
    
    public static NIOHttpProxy getProxy() throws IOException{
    	if(proxy == null){
    		proxy = new NIOHttpProxy();
    		proxy.start();
    	}
    	return proxy;
    }
    
    private void start(){
        pxyThread.start();
    }
    
    /**
     * isRunning is cleared before taking the lock so run stops dispatching; closing the selector
     * makes a blocked select in run throw ClosedSelectorException, which ends the thread.
     */
    public void close(){
    	isRunning = false;
    	synchronized(this){
    		try {
				shutdown();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    		proxy = null;
    		try {
				selector.close();
				pxySctChannel.socket().close();
	 			pxySctChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * Keys are cancelled before their channels are closed, then each Holder drops its buffer,
     * response and Security references before the list is cleared.
     */
    public void shutdown() throws IOException{
    	MATLog.e("test","shutdown()");
    	int size = holderList.size();
    	for(int i=0;i<size;i++){
    		Holder holder = holderList.get(i);
    		SocketChannel localSctCha = holder.localSctCha;
    		SocketChannel remoteSctCha = holder.remoteSctCha;
    		
    		if (localSctCha != null){
    			SelectionKey proxySctKey = localSctCha.keyFor(selector);
    			if (proxySctKey != null){
    				proxySctKey.cancel();
    			}
    		}
    		if (remoteSctCha != null){
    			SelectionKey remoteSctKey = remoteSctCha.keyFor(selector);
    			if (remoteSctKey != null){
    				remoteSctKey.cancel();
    			}
    		}
    		
    		if (localSctCha != null){
    			localSctCha.socket().close();
    			localSctCha.close();
    		}
    		if (remoteSctCha != null){
    			remoteSctCha.socket().close();
    			remoteSctCha.close();
    		}
    		holder.bteBuffer.clear();
    		holder.bteBuffer = null;
    		holder.httpResponse = null;
    		holder.sec = null;
    	}
    	holderList.clear();
    }
    
    /**
     * For a URL ending in "/123.mp3" the id is "123"; a non-numeric id makes parseLong throw
     * before getLocalURL sets any host fields.
     */
    private void initSecurite(String url) {
		String songId = getSongId(url);
		songid = Long.parseLong(songId);
		MATLog.i(Valnovel_Test_P2.TAG, "songId = " + songId);
	}
    
    public String getLocalURL(String url){
	    initSecurite(url);
        URI originalURI = URI.create(url);
        REMOTE_SERVER_ADDRESS = originalURI.getHost();
        remoteServerPort = originalURI.getPort() != -1 ? originalURI.getPort() : REMOTE_SERVER_PORT;
        String result;
        if (originalURI.getPort() != -1){
        	result = url.replace(REMOTE_SERVER_ADDRESS+":"+originalURI.getPort(), PROXY_SERVER_ADDRESS +":"+local_ip_port);
        }else{
        	result = url.replace(REMOTE_SERVER_ADDRESS, PROXY_SERVER_ADDRESS +":"+local_ip_port);
        }
    	return result;
    }
          
    private void writeToPlayer(SelectionKey sctKey) throws IOException {
        
    }
  
    /**
     * Runs once the server connection is writable; it swaps the proxy address in the saved request
     * back to the remote host, sends it in one write, and switches the key to reading the
     * response.
     */
    private void writeToRemote(SelectionKey sctKey) throws IOException {
 
        Holder holder = (Holder) sctKey.attachment();

        SocketChannel remoteSctCha = (SocketChannel) sctKey.channel();
        
        ByteBuffer buffer = holder.bteBuffer;

        MATLog.i(Valnovel_Test_P2.TAG, "+++++ writeToRemote" + holder.request);
       
        //将本地代理地址替换回远程主机地址
        String playerRequest = holder.request.replace(PROXY_SERVER_ADDRESS +":"+local_ip_port, REMOTE_SERVER_ADDRESS);
		buffer.clear();
  
        byte[] requestBytes = playerRequest.getBytes();
        ByteBuffer tempBuffer = ByteBuffer.allocate(requestBytes.length);
        tempBuffer.clear();
        tempBuffer.put(requestBytes);
        tempBuffer.flip();
        try{
        	remoteSctCha.write(tempBuffer);
        }catch(NotYetConnectedException e){
        	
        }
        
        try{
        	// The key may already be cancelled, in which case the exception is swallowed and
        	// operType is still advanced.
        	sctKey.interestOps(SelectionKey.OP_READ);
        } catch(CancelledKeyException e){
        	
        }
        holder.operType = OperType.READ_REMOTE;
     
    }


    /**
     * Each call reads one chunk of at most 2048 bytes; the first chunks are fed to httpResponse
     * until it holds a valid status line, and later chunks are passed through, decoded as entity,
     * or handed to doResponseMessage depending on that state.
     */
    private void readFromRemote(SelectionKey sctKey) throws IOException{
        
        SocketChannel remoteSctCha = (SocketChannel) sctKey.channel();
        Holder holder = (Holder)sctKey.attachment();
        
        ByteBuffer buffer = holder.bteBuffer;
        Security security = holder.sec;
 
        buffer.clear();
        int count = remoteSctCha.read(buffer);
        
        SocketChannel localSctCha = holder.localSctCha;
        RemoteHttpResponse2 httpResponse = holder.httpResponse;
         	
        MATLog.d(Valnovel_Test_P2.TAG, "..........recevie data length = " + count);
        
        if (count > 0) {
   
        	buffer.flip();
			if (!httpResponse.isStatusValid()) {
				byte[] temp = new byte[buffer.limit()];
				buffer.get(temp);
				httpResponse.buildStatus(temp);
				if (httpResponse.isStatusValid()) {// 获得的是status
					// A non-OK status is sent to the player as its raw status bytes with no
					// decoding.
					if (!httpResponse.isOK()) {

						buffer.clear();
						buffer.put(httpResponse.getStatusBuffer());
						buffer.flip();

						localSctCha.write(buffer);

					} else {
						doResponseMessage(buffer, httpResponse, localSctCha,
								httpResponse.getStatusBuffer(), security);
					}
				}

			}

			else {

				if (!httpResponse.isOK()) {
					
					byte[] temp = new byte[buffer.limit()];
					buffer.get(temp);

					MATLog.d(Valnovel_Test_P2.TAG, "status not ok!"
							+ new String(temp,"UTF-8"));

					// get moved the position to the limit for logging, so rewind is needed to
					// write the same bytes to the player.
					buffer.rewind();
					localSctCha.write(buffer);

				} else {
					byte[] temp = new byte[buffer.limit()];
					buffer.get(temp);
					if (httpResponse.isEntity()) {// 下一个包是实体

						// temp is copied back into the buffer after decode, so the bytes sent are
						// whatever decode leaves in temp.
						security.decode(temp);

						buffer.clear();
						buffer.put(temp);
						buffer.flip();
						
						try{
							// The player channel is non-blocking, so one write may send only part
							// of the chunk; the loop keeps writing until the buffer is drained.
							while (buffer.hasRemaining()) {
								// A player that stops reading fills the socket; wait a little
								// rather than spin.
								if (localSctCha.write(buffer) == 0) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException ie) {
										break;
									}
								}
							}
						}catch(SocketException e){
							e.printStackTrace();
							sctKey.cancel();
							localSctCha.socket().close();
							localSctCha.close();
							remoteSctCha.socket().close();
							remoteSctCha.close();
						}
					} else {

						doResponseMessage(buffer, httpResponse, localSctCha,
								temp, security);//有可能包含到实体

					}
				}
			}

        } else if (-1 == count) {

        	MATLog.d(Valnovel_Test_P2.TAG, "readFromRemote 流尾");
        	sctKey.cancel();
			localSctCha.socket().close();
			localSctCha.close();
			remoteSctCha.socket().close();
			remoteSctCha.close();
        }     
	             
    }

    /**
     * When content holds entity bytes, header and decoded entity are sent together; together they
     * must fit in the 2048-byte buffer or put throws BufferOverflowException.
     */
    private void doResponseMessage(ByteBuffer buffer, 
    		RemoteHttpResponse2 httpResponse, SocketChannel localSctCha, 
    		byte[] content, Security security)
    		throws IOException {

		if (httpResponse.isHasEntity(content)) {

			byte[] entity = httpResponse.getEntity();
			buffer.clear();
			buffer.put(httpResponse.getHeader());
			security.decode(entity);
			buffer.put(entity);

			buffer.flip();

			localSctCha.write(buffer);

		} else {
			buffer.clear();
			buffer.put(httpResponse.getHeader());

			buffer.flip();

			localSctCha.write(buffer);
		}

	}	
    
    /**
     * Connect failures are logged, the key is cancelled and both channels are closed.
     */
    private void finishConnectRemote(SelectionKey sctKey) throws IOException{
        Holder holder = (Holder) sctKey.attachment();
        SocketChannel remoteSctChannel = (SocketChannel) sctKey.channel();
        try{
        	remoteSctChannel.finishConnect();
        }catch(Exception e){
        	e.printStackTrace();
        	sctKey.cancel();
        	holder.localSctCha.socket().close();
        	holder.localSctCha.close();
        	remoteSctChannel.socket().close();
        	remoteSctChannel.close();
        	return;
        }
       
        // After a successful connect the key switches from OP_CONNECT to OP_WRITE so writeToRemote
        // runs on the next pass.
        holder.operType = OperType.WRITE_REMOTE;
        try{
        	sctKey.interestOps(SelectionKey.OP_WRITE);
        }catch(CancelledKeyException e){
        	
        }
    }
   
   
    /**
     * Each accepted player connection gets its own Holder, starting in READ_PLAYER and registered
     * for reads with that Holder attached.
     */
    private void accept(final SelectionKey key) throws IOException{
        ServerSocketChannel server = (ServerSocketChannel) key.channel();
        SocketChannel localSctCha = server.accept();
        localSctCha.configureBlocking(false);
        
        Holder holder = new Holder();
        holderList.add(holder);
        holder.operType = OperType.READ_PLAYER;     
        holder.localSctCha = localSctCha;
        localSctCha.register(selector, SelectionKey.OP_READ,holder);
    }

  
    /**
     * A chunk only counts as a request when it holds "GET" and the blank line ending the headers;
     * otherwise it is logged and its bytes are not kept.
     */
    private void readFromMediaPlayer(SelectionKey key) throws IOException{
        
        Holder holder = (Holder) key.attachment();
        
        SocketChannel localSctCha = (SocketChannel) key.channel();
        ByteBuffer buffer = holder.bteBuffer;
        buffer.clear();
        int count = localSctCha.read(buffer);
        String playerRequest = null;  
 
        if (count > 0) {
  
			MATLog.i(Valnovel_Test_P2.TAG, "+++++readFromMediaPlayer count ="
					+ count);

			buffer.flip();

			byte[] temp = new byte[buffer.limit()];
			buffer.get(temp);
			playerRequest = new String(temp, "UTF-8");
			MATLog.i(Valnovel_Test_P2.TAG, "+++++readFromMediaPlayer"
					+ playerRequest);
			if (playerRequest.contains("GET")
					&& playerRequest.contains("\r\n\r\n")) {

				MATLog.i(Valnovel_Test_P2.TAG,
						"+++++readFromMediaPlayer 发送 connect 请求");
				// The connect is non-blocking and finished later by finishConnectRemote when
				// OP_CONNECT is ready.
				SocketChannel remoteSctCha = SocketChannel.open();
				remoteSctCha.configureBlocking(false);
				try {
					// The port the original URL named, or port 80 by default.
					remoteSctCha.connect(new InetSocketAddress(
							REMOTE_SERVER_ADDRESS, remoteServerPort));
				} catch (UnresolvedAddressException e) {

					e.printStackTrace();

				}

				holder.operType = OperType.REMOTE_CONNECT;

				holder.request = playerRequest;
				holder.bteBuffer = buffer;
				holder.remoteSctCha = remoteSctCha;
				Security security = new Security();
            	security.setSongID(songid);
                // The Range start from the player's headers, or 0 without one, becomes the
                // Security key so decoding can begin at that offset.
                int range = getRangeFrom(temp);
                security.setKey(range);
                holder.sec = security;

				try {
					remoteSctCha
							.register(selector, SelectionKey.OP_CONNECT, holder);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The player key is cancelled but its channel stays open; the Holder keeps it as
				// the destination for the server's response.
				key.cancel();
			}

		} else {

			MATLog.i(Valnovel_Test_P2.TAG, "+++++readFromMediaPlayer 流尾");
			key.cancel();
		}

    }

    private String getSongId(String url) {
        int beginIndex = url.lastIndexOf("/") + 1;// 开始位置
        int endIndex = url.lastIndexOf(".");// 结束位置
        return url.substring(beginIndex, endIndex);
    }

    /**
     * Returns 0 when the header bytes are null or have no Range header.
     */
    private int getRangeFrom(byte[] header) {
    	int range = 0;
        // 获取range,即解密开始位置
    	if(header != null){
    		String headerStr = null;
    		try {
    			headerStr = new String(header, "UTF-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    			return range;
    		}
    		if(headerStr == null) return range;
    		MATLog.i("test", "MediaPlayer 请求：" + headerStr);
    		Map<String, String> map = getHeaderMap(header);
    		if (map.containsKey("Range")){
    			range = getRange(map.get("Range"));
    		}else{
    			MATLog.i("test", "无 Range属性：" );
    		}	
    	}
        return range;
    }

    /**
     * For "bytes=1024-" this returns 1024, the text between the first "=" and the first "-"; the
     * value must contain both in that order.
     */
    private int getRange(String rangeStr) {
        int beginIndex = rangeStr.indexOf("=") + 1;// 开始位置
        int endIndex = rangeStr.indexOf("-");// 结束位置
        String resultStr = rangeStr.substring(beginIndex, endIndex);
        MATLog.i("test", "解密开始位置：" + resultStr);
        return Integer.parseInt(resultStr);
    }
    
	/**
	 * The first line is the request or status line and is skipped; each later line must contain ":
	 * " or indexing nv[1] throws. String.split drops the trailing empty strings left by the
	 * closing blank line.
	 */
	protected Map<String, String> getHeaderMap(byte[] header) {
		Map<String, String> headers = new HashMap<String, String>();
		String headerStr = null;
		try {
			headerStr = new String(header, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (headerStr == null) {
			return null;
		} else {
			String[] responseHeaders = headerStr.split("\r\n");
			int len = responseHeaders.length;
			MATLog.i("test", "解析media请求header：");
			for (int i = 1; i < len; i++) {// 别忘了跳过status行
				MATLog.i("test", "header[i] ：" + responseHeaders[i]);
				String[] nv = responseHeaders[i].split(": ");
				headers.put(nv[0], nv[1]);
			}
		}
		return headers;
	}
    
    @Override
    public void run() {
   
        // Each pass handles one readiness bit per key, checked in the order accept, connect, read,
        // write; read and write are then routed by the Holder's operType.
        while(isRunning){
            try {
				// An idle round of 6 seconds is followed by a 2 second sleep before selecting
				// again.
				if (selector.select(SELECT_TIME_OUT) == 0) {
					try {
						MATLog.i(Valnovel_Test_P2.TAG, "+++proxy sleep+++");
						Thread.sleep(2000);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException from select shuts the whole proxy down, while a closed selector
				// or cancelled key only ends this thread.
				close();
				return;
			}catch(ClosedSelectorException e){
				e.printStackTrace();
				return;
			}catch(CancelledKeyException e){
				e.printStackTrace();
				return;
			}
        
            Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
            while(iter.hasNext() && isRunning){
                SelectionKey sctKey = iter.next();
                // Selected keys must be removed by hand or the selector would report them again on
                // the next select.
                iter.remove();
                if (sctKey == null ) continue; 
                if(!sctKey.isValid()) continue;
             
                if((sctKey.readyOps() & SelectionKey.OP_ACCEPT) != 0){
                    try {
                    	MATLog.e(Valnovel_Test_P2.TAG,"+++++接受播放器链接");	
                        accept(sctKey);
                    } catch (IOException e) {
						e.printStackTrace();
					}
                }else if ((sctKey.readyOps() & SelectionKey.OP_CONNECT) != 0){
                	try {	
                		MATLog.e(Valnovel_Test_P2.TAG,"+++++远程服务端完成连接，进入可写状态");
                		finishConnectRemote(sctKey);
                	} catch (IOException e) {
						e.printStackTrace();
					}
                }else if ((sctKey.readyOps() & SelectionKey.OP_READ) != 0){
                	try {
						Holder holder = (Holder) sctKey.attachment();
						if (OperType.READ_PLAYER == holder.operType) {
							MATLog.e(Valnovel_Test_P2.TAG,"+++++从播放器读取");
							readFromMediaPlayer(sctKey);
						} else if (OperType.READ_REMOTE == holder.operType) {
							readFromRemote(sctKey);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
                }else if ((sctKey.readyOps() & SelectionKey.OP_WRITE) != 0){
                	try {
                		Holder holder = (Holder) sctKey.attachment();
						if (OperType.WRITE_REMOTE == holder.operType) {
							MATLog.e(Valnovel_Test_P2.TAG,"+++++写入远程服务器");	
							writeToRemote(sctKey);
						} else if (OperType.WRITE_PLAYER == holder.operType) {
							MATLog.e(Valnovel_Test_P2.TAG,"+++++写入播放器");	
							writeToPlayer(sctKey);
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
                 
                }
            	
            }
            
        }
    } 
   
    
    public static byte[] getByteArray(String src,String token){
		byte[] rests = null;
		if(src!=null && !src.isEmpty()){
			StringTokenizer strTker = new StringTokenizer(src,token);
			rests = new byte[strTker.countTokens()];
			int count = 0;
			while(strTker.hasMoreElements()){
				rests[count++] = Byte.parseByte(strTker.nextElement().toString());
			}
		}
		return rests;
	}
    
    /**
     * Reads the whole file into memory in 1024-byte steps; a missing file or read error is printed
     * and null is returned.
     */
    public static byte[] File2byte(String filePath)
    {
        byte[] buffer = null;
        try
        {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1)
            {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return buffer;
    }
 
}
