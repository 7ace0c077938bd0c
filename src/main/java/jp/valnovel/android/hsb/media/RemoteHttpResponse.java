/*
 * Writes a song's HTTP download to a local file as the raw response arrives in chunks.
 * saveMusicToLocal handles each chunk. isHasEntity splits off the header and keeps header pieces
 * in oldContent until the blank-line terminator arrives. setCurrentMusicLength then reads
 * Content-Length once, and the body bytes are appended to a file named after songId in the music
 * directory. When the bytes written equal Content-Length, the stream is closed and the file path
 * is put in the track cache under songId.
 */
package jp.valnovel.android.hsb.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.StorageSpaceUtil;

public class RemoteHttpResponse extends HttpProtocol {

	/**
	 * Set by isHasEntity once the header terminator is found, read in the same call by
	 * setCurrentMusicLength, and cleared by getHeader.
	 */
	private byte[] header;

	private byte[] entity;

	/**
	 * Becomes true once the header terminator has been seen; from then on every non-empty chunk is
	 * treated wholly as body.
	 */
	private boolean isEntity = false;

	private int existHeaderEndNum = 0;

	/**
	 * 0 means not yet known, and no bytes are written while it stays 0.
	 */
	private long contentLength;

	/**
	 * The download is complete when this equals contentLength.
	 */
	private long currentEntityLen;

	private String songId;

	FileOutputStream fileStream = null;

	File songFile = null;

	/**
	 * Header bytes from earlier chunks that had no terminator yet; they are joined in front of the
	 * next chunk.
	 */
	private byte[] oldContent;

	private boolean downloadOver = false;

	/**
	 * Counts chunks that yielded no body bytes; once it passes 3, saveMusicToLocal ignores all
	 * further input.
	 */
	private int HeaderRepeatTime = 0;
	public RemoteHttpResponse(String songId) {
		this.songId = songId;
	}

	public boolean isDownloadOver() {
		return downloadOver;
	}

	public void saveMusicToLocal(byte[] content) {
		if (HeaderRepeatTime > 3) {
			return;
		}
		if (contentLength != 0
				&& contentLength == currentEntityLen) {
			MATLog.d(Valnovel_Test_P2.TAG, "+++++line 54 download over");
			return;
		}

		if (isHasEntity(content)) {
			setCurrentMusicLength();
			// Without a length the end of the download can't be detected, so nothing is written.
			if (contentLength == 0) {
				MATLog.d(Valnovel_Test_P2.TAG, "+++++line 63 contentLength = 0");
				return;
			}
			boolean isInit = true;
			// The file is opened on the first chunk that carries body bytes and reused for later
			// chunks.
			if (fileStream == null) {
				isInit = initFileStream();
			}
			if (isInit) {
				try {
					byte[] tempEntiry = getEntity();
					currentEntityLen += tempEntiry.length;
					fileStream.write(tempEntiry);
					fileStream.flush();
					// Example: with Content-Length 10, 4 body bytes in the header chunk and 6 in
					// the next give 4 and then 10, which closes the file; any later chunk returns
					// at the early completion check.
					if (currentEntityLen == contentLength) {
						downloadOver = true;
						MATLog.d(Valnovel_Test_P2.TAG, "close music file stream!");
						fileStream.close();
						// The song is cached only after its full length has been written.
						Valnovel_Test_P2.getInstance().getTrackCache().put(songId, songFile.getAbsolutePath());
					}
				} catch (IOException e) {
					MATLog.e(Valnovel_Test_P2.TAG, "save Music error!");
					e.printStackTrace();
				}
			} else {
				MATLog.e(Valnovel_Test_P2.TAG, "initFileStream error!");
			}
		} else {
			// This also counts the chunk whose header terminator ends exactly at its last byte,
			// since that chunk has no body.
			HeaderRepeatTime ++;
			MATLog.d(Valnovel_Test_P2.TAG, "http header!");
		}
	}

	/**
	 * Removes the partly written song file, if one was created.
	 */
	public void deleteSongFile() {
		if (songFile != null && songFile.exists()) {
			MATLog.d(Valnovel_Test_P2.TAG, "line 108 delete not cache complete file!");
			songFile.delete();
			return;
		}
	}

	public void clean() {
		header = null;
		entity = null;

		if (fileStream != null) {
			MATLog.d(Valnovel_Test_P2.TAG, "close file stream!");
			try {
				fileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setCurrentMusicLength() {
		// 获取文件长度
		if (header != null && contentLength == 0) {
			contentLength = getContentLength();
			MATLog.d(Valnovel_Test_P2.TAG, "content-Length: " + contentLength);
		}
	}

	/**
	 * A null header map gives 0, and a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	private long getContentLength() {

		Map<String, String> headers = getHeaderMap(header);
		if (headers == null) {
			return 0;
		}
		// The lookup key is the literal "Content-Length". A missing header leaves the length
		// unknown (0).
		String value = headers.get("Content-Length");
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value.trim());
	}

	public void closeFileStream() {
		if (fileStream != null) {
			try {
				fileStream.close();
				fileStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isHasEntity(byte[] content) {
		boolean hasE = true;
		// entity is reset first, so a call that finds no body leaves nothing for getEntity.
		entity = null;
		if (content.length == 0) {
			MATLog.d(Valnovel_Test_P2.TAG, "++++++line 158 content length = 0");
			hasE = false;
			return hasE;
		}
		if (isEntity) {
			entity = content;
			hasE = true;
			return hasE;
		}

		// Rejoins a header split across reads, e.g. "HTTP/1.1 200 OK\r\nCont" followed by
		// "ent-Length: 10\r\n\r\n...".
		if (oldContent != null) {
			content = getContactContent(oldContent, content);
		}

		int index = findHeaderEnd(content);
		// 如果找到了
		if (-1 != index) {
			// 如果恰好找到了
			if (index + 3 == content.length - 1) {
				hasE = false;
				isEntity = true;
				header = content;
			} else {
				hasE = true;
				isEntity = true;
				header = Arrays.copyOf(content, index + 4);
				entity = Arrays.copyOfRange(content, index + 4, content.length);
			}
			oldContent = null;
			return hasE;
		}
		hasE = false;
		isEntity = false;
		// No terminator yet: keep the accumulated bytes so the next chunk is appended to them.
		oldContent = content;
		return hasE;
	}

	private byte[] getContactContent(byte[] oldContent, byte[] content) {
		// Reads the field this.oldContent. The only caller passes that same array.
		byte[] tempContent = new byte[this.oldContent.length + content.length];
		System.arraycopy(this.oldContent, 0, tempContent, 0,
				this.oldContent.length);
		System.arraycopy(content, 0, tempContent, this.oldContent.length,
				content.length);
		return tempContent;
	}

	/**
	 * Hands the header over once; a second call returns null.
	 */
	public byte[] getHeader() {
		byte[] temp = header;
		header = null;
		return temp;
	}

	/**
	 * Hands the body over once; saveMusicToLocal relies on this to take each chunk's body.
	 */
	public byte[] getEntity() {
		byte[] temp = entity;
		entity = null;
		return temp;
	}

	private File getMusicDir() {
		return StorageSpaceUtil.getMusicDir();
	}

	/**
	 * Opens a new, truncating output file named songId in the music directory. It returns false if
	 * that path is not a directory. On any exception it deletes the file.
	 */
	private boolean initFileStream() {
		boolean isCreateOver = false;
		try {
			if (getMusicDir().isDirectory()) {
				MATLog.d(Valnovel_Test_P2.TAG, "MusicDir :"
						+ getMusicDir().getAbsolutePath());

				songFile = new File(getMusicDir(), songId);
				fileStream = new FileOutputStream(songFile);
				isCreateOver = true;
			}
		} catch (Exception e) {
			MATLog.e(Valnovel_Test_P2.TAG, "Error creating folder");
			deleteSongFile();
		}

		return isCreateOver;
	}

	public boolean isEntity() {
		return isEntity;
	}
}
