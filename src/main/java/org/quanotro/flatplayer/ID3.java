/*
 * Reads title and artist from an mp3's ID3v1 tag, which is the last 128 bytes of the file.
 * Fallbacks are set first: the parent directory name as artist and the file name as title. Any
 * read failure leaves these fallbacks in place. Tag text is decoded with the platform charset. If
 * that text fails a Windows-1251-to-UTF-8 round-trip test, it is decoded again with the caller's
 * charset.
 */
package org.quanotro.flatplayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * 
 * mp3 file ID3v1 tag reader
 * 
 * 
 */
class ID3 {
	private static final int TAG_SIZE = 128;

	private String mTitle = "";
	private String mArtist = "";

	public ID3(final String charset, File file) {
		readTag(charset, file);
	}

	public String getArtist() {
		return mArtist;
	}

	public String getTitle() {
		return mTitle;
	}

	private void readTag(final String charset, final File file) {
		if (file.getParentFile() != null) {
			mArtist = file.getParentFile().getName();
		}
		mTitle = file.getName();

		// A file shorter than 128 bytes makes seek get a negative offset and throw. The catch
		// swallows that, so the fallbacks remain.
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {

			byte tagData[] = new byte[TAG_SIZE];
			raf.seek(raf.length() - TAG_SIZE);
			raf.read(tagData);
			ByteBuffer bBuf = ByteBuffer.allocate(TAG_SIZE);
			bBuf.put(tagData);
			bBuf.rewind();

			populateTag(charset,bBuf);

		} catch (Exception e) {
			// do nothing
		}
	}

	private void populateTag(final String charset, final ByteBuffer bBuf) {
		byte tag[] = new byte[3];
		byte tagTitle[] = new byte[30];
		byte tagArtist[] = new byte[30];
		byte tagAlbum[] = new byte[30];
		byte tagYear[] = new byte[4];
		byte tagComment[] = new byte[30];
		byte tagGenre[] = new byte[1];

		// The field sizes 3+30+30+30+4+30+1 add up to the full 128-byte tag.
		bBuf.get(tag).get(tagTitle).get(tagArtist).get(tagAlbum).get(tagYear)
				.get(tagComment).get(tagGenre);

		// Without the "TAG" marker the fallback names are kept.
		if ("TAG".equals(new String(tag))) {
			try {
				// Fields are null-padded, and trim removes those padding bytes along with any
				// spaces.
				mTitle = new String(tagTitle).trim();
				if( !isUTF8MisInterpreted(mTitle) ) {
					mTitle = new String(tagTitle, charset).trim();
				}
				mArtist = new String(tagArtist).trim();
				if( !isUTF8MisInterpreted(mArtist) ) {
					mArtist = new String(tagArtist, charset).trim();
				}
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
	}
	
	public static boolean isUTF8MisInterpreted( String input ) {
	    return isUTF8MisInterpreted(input , "Windows-1251");
	}

	/**
	 * Returns true only when the input encodes into the given charset and those bytes also decode
	 * as UTF-8. A decoder from newDecoder reports malformed input by throwing instead of replacing
	 * it, which is what makes this test strict.
	 */
	public static boolean isUTF8MisInterpreted( String input, String encoding) {
	    
		boolean err = false;
				
	    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
	    CharsetEncoder encoder = Charset.forName(encoding).newEncoder();

	    CharBuffer test = CharBuffer.wrap( input );
	    try{
	        ByteBuffer tmp = encoder.encode(test);
	        decoder.decode(tmp);
	    } catch (CharacterCodingException e) {
	    	err = true;
	    }

	    return !err;
	}

}
