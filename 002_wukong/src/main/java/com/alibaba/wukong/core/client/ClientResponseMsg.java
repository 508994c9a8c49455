/*
 * Reads one HTTP response from a stream and keeps its status line, header and body. readData
 * drives the work: readHeader collects bytes up to the blank line, upper-cases them, parses the
 * status line and picks out Content-Length and chunked transfer encoding. The body then arrives
 * either chunk by chunk through getChuckSize and readLenData, or as one Content-Length block.
 * getData decodes the gathered bytes as UTF-8, and clear resets every parsed field so the object
 * can be used again.
 */
package com.alibaba.wukong.core.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ClientResponseMsg {
	/**
	 * Raw header text, one byte appended per read; readHeader reads it back whole once the blank
	 * line is seen.
	 */
	private StringBuffer mHeadSb = new StringBuffer();
	// the body is kept as bytes and decoded once, so a character split across reads stays whole
	private ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	

	
	public String mHttpVersion;
	public int mResponseCode;
	public String mResponseMessage;

	private InputStream mInput;
	/**
	 * Body length taken from the header; 0 means none was given, and then no fixed-length read
	 * happens.
	 */
	private int CONTENT_LENGTH = 0;
	/**
	 * Set when the header names chunked transfer encoding; readData then reads the body chunk by
	 * chunk.
	 */
	private boolean beChucked = false;

	private byte crlf13 = '\r';
	private byte crlf10 = '\n';

	public ClientResponseMsg(InputStream in) {
		clear();
		mInput = in;
	}

	public void clear() {
		mHttpVersion = "";
		mResponseCode = -1;
		mResponseMessage = "";
		mHeadSb.delete(0, mHeadSb.length());
		mBody.reset();
		CONTENT_LENGTH = 0;
		beChucked = false;
	}

	/**
	 * Splits "HTTP/1.1 200 OK" as follows: the version runs up to the first space (pos 8), extra
	 * spaces are skipped, the next three characters are the code (positions 9 to 11, "200"), and
	 * the trimmed rest ("OK") is the message. Any failure here becomes one generic Exception.
	 */
	public void parseFirstLine(String firstLine) throws Exception {
		try {
			int pos = firstLine.indexOf(' ');
			mHttpVersion = firstLine.substring(0, pos);
			while (pos < firstLine.length()
					&& firstLine.charAt(pos + 1) == ' ') {
				pos++;
			}
			int startpos = pos + 1;
			pos += 4;
			String codestr = firstLine.substring(startpos, pos);
			mResponseCode =  Integer.parseInt(codestr);
			mResponseMessage = firstLine.substring(pos, firstLine.length()).trim();
		} catch (Exception e) {
			throw new Exception("parse response first Line Error!");
		}
	}

	private void readHeader() throws Exception {
		byte[] b = new byte[1];
		int len;
		int getNum = 0;
		try {
			// the header ends after four consecutive CR/LF bytes
			while ((len = mInput.read(b)) != -1) {
				// getNum counts consecutive CR or LF bytes, and any other byte resets it to zero.
				if (b[0] == crlf13 || b[0] == crlf10) {
					++getNum;
				} else {
					getNum = 0;
				}
				mHeadSb.append(new String(b, 0, len));
				if (getNum == 4) {
					break;
				}
			}
			if (getNum != 4) {
				// the peer closed the socket before a whole header came
				throw new IOException("connection closed");
			}
		} catch (IOException ex) {
			throw new Exception("Read Http Response Header Error!");
		}

		try {
			String stringHead = new String(mHeadSb);

			// Upper-casing makes the header-name searches below case-insensitive; the stored
			// version and message come out upper-case too.
			stringHead = stringHead.toUpperCase();
			int httpReturn = stringHead.indexOf("\r\n");
			if (httpReturn != -1) {
				String firstLine = stringHead.substring(0, httpReturn);
				parseFirstLine(firstLine);
				getContentlen_Chucked(stringHead);
			} else {
				System.out.println("readHeader pos");
			}
		} catch (Exception e) {
			throw new Exception("Read Http Response Header Error!"
					+ e.getMessage());
		}
	}

	private void getContentlen_Chucked(String headerString) throws Exception {
		String sContentLen = "CONTENT-LENGTH:";
		// This matches only with exactly one space after the colon.
		String chuck = "TRANSFER-ENCODING: CHUNKED";

		try {
			int lenPos = headerString.indexOf(sContentLen);
			int chuckPos = headerString.indexOf(chuck);

			byte[] bTemp = headerString.getBytes();

			if (lenPos != -1) {
				StringBuffer sb = new StringBuffer();
				// The extra 1 skips one character after the colon, so "CONTENT-LENGTH: 42\r\n"
				// yields "42"; digits are collected up to the next CR or LF.
				lenPos = lenPos + sContentLen.length() + 1;
				while (bTemp[lenPos] != '\r' && bTemp[lenPos] != '\n') {
					sb.append((char) bTemp[lenPos]);
					++lenPos;
				}
				CONTENT_LENGTH = Integer.parseInt(sb.toString());
			}

			if (chuckPos != -1) {
				beChucked = true;
			}

		} catch (Exception e) {
			System.out.printf("getContentlen_Chucked is error "
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads a chunk-size line up to its CRLF and parses it as hex after trimming, so "1a\r\n"
	 * gives 26. A size of 0 ends the loop in readData.
	 */
	private int getChuckSize() throws IOException {
		byte[] b = new byte[1];
		int getNum = 0;
		try {
			StringBuffer sb = new StringBuffer();
			while (mInput.read(b) != -1) {
				if (b[0] == crlf13 || b[0] == crlf10) {
					++getNum;
				} else {
					getNum = 0;
				}
				sb.append((char) b[0]);
				if (getNum == 2) {
					break;
				}
			}
			return Integer.parseInt(sb.toString().trim(), 16);
		} catch (IOException ex) {
			throw new IOException("Read Http Package Error(getChuckSize)!");
		}

	}

	private void readLenData(int lenData, int trailer) throws IOException {
		int count = 0;
		int available = 0;
		int readSize = 0;
		// A chunk is followed by a CRLF trailer (callers pass its length, 2), so only the first
		// lenData - trailer bytes go into the body.
		int bodyLen = lenData - trailer;

		try {
			if (available > (lenData - count)) {
				available = (lenData - count);
			}
			byte[] abByte;
			while (count < lenData) {
				// Asks for what is already buffered, but at least 1 byte, so read blocks instead
				// of spinning; the request is also capped by what is left and by 2048.
				available = Math.max(mInput.available(), 1);
				if (available > (lenData - count)) {
					available = (lenData - count);
				}
				if (available > 2048) {
					available = 2048;
				}
				abByte = new byte[available];
				readSize = mInput.read(abByte);
				if (readSize < 0) {
					throw new IOException("Read Http Package Error(readLenData)!");
				}
				// the trailer bytes are not part of the body
				int appendSize = Math.min(readSize, bodyLen - count);
				if (appendSize > 0) {
					mBody.write(abByte, 0, appendSize);
				}
				// count includes the trailer bytes, so the loop ends only after all lenData bytes
				// are consumed from the stream.
				count += readSize;
			}
		} catch (IOException ex) {
			throw new IOException("Read Http Package Error(readLenData)!");
		}
	}

	public void readData() throws Exception {
		try {
			readHeader();

			int chuckSize;
			if (beChucked) {
				// Each chunk is read together with its trailing CRLF: a size of 26 reads 28 bytes
				// and keeps 26.
				while ((chuckSize = getChuckSize()) > 0) {
					readLenData(chuckSize + 2, 2);
				}
				// After the zero-size chunk, this consumes the final CRLF and stores none of it.
				readLenData(2, 2);
			}

			if (CONTENT_LENGTH > 0) {
				readLenData(CONTENT_LENGTH, 0);
			}
		} catch (Exception e) {
			System.out.println("readData  error: " + e.getMessage());
			throw e;
		}
	}

	public String getData() {
		String data = new String(mBody.toByteArray(), StandardCharsets.UTF_8);
		// A body ending in a blank line "\r\n\r\n" has those four characters dropped.
		if ( data.endsWith("\r\n\r\n")) {
			return data.substring(0, data.length()-4);
		}
		return data;
	}

}
