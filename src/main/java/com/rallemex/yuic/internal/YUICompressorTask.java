/*
 * Compresses one or more JavaScript or CSS files into a single output file with the YUI Compressor
 * library. Callers set the public option fields and add files directly or through a jsb or jsb2
 * profile, whose entries are resolved against the profile's path. run opens one reader over all
 * inputs, joining several files through MultiInputStream, writes with the chosen charset or the
 * platform default, and keeps JavaScript warnings and errors for getMessages.
 */
package com.rallemex.yuic.internal;

import com.rallemex.js.profile.ProfileLoader;
import com.rallemex.util.FileUtils;
import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.content.IContentDescription;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.xml.sax.SAXException;

public class YUICompressorTask {

	private static class JavaScriptErrorReporter implements ErrorReporter {
		private StringWriter writer = new StringWriter();
	    private PrintWriter out = new PrintWriter(writer);
	    private boolean hasMessage;
		
	    public JavaScriptErrorReporter() {
	    }
	    
	    public void warning(String message, String sourceURI, int line,
	                        String lineText, int lineOffset) {
	    	hasMessage = true;
	        if (line < 0) {
	            out.println("\n[WARNING] " + message);
	        } else {
	        	out.println("\n[WARNING] " + line + ':'
	                                   + lineOffset + ':'
	                                   + message);
	        }
	    }

	    public void error(String message, String sourceURI, int line,
	                      String lineText, int lineOffset) {
	    	hasMessage = true;
	        if (line < 0) {
	            out.println("\n[ERROR] " + message);
	        } else {
	        	out.println("\n[ERROR] " + line + ':'
	                                   + lineOffset + ':'
	                                   + message);
	        }
	    }

	    public EvaluatorException runtimeError(String message, String sourceURI,
	                                           int line, String lineText,
	                                           int lineOffset) {
	    	error(message, sourceURI, line, lineText, lineOffset);
	        // The error is recorded first, then returned as an EvaluatorException for the caller
	        // to throw.
	        return new EvaluatorException(message);
	    }
	    
	    public String getMessages() {
	    	// null, not an empty string, tells the caller that nothing was reported.
	    	if(hasMessage) {
	    		return writer.toString();
	    	} else {
	    		return null;
	    	}
	    }
	}

	/**
	 * Reads the given files one after another as one stream. For each file after the first, next()
	 * puts a newline plus the file's first chunk into buf, and reads serve buf from offset to
	 * length before returning to the open file; once every file is used, in is null and reads
	 * return -1.
	 */
	private static class MultiInputStream extends InputStream {
		private int index;
		private String[] files;
		private int offset;
		private int length;
		private byte[] buf = new byte[4096];
		private InputStream in;
		
		public MultiInputStream(String[] files) throws FileNotFoundException {
			this.files = files;
			// An empty array fails here, and a missing first file throws FileNotFoundException.
			this.in = new FileInputStream(files[0]);
		}
		
		public int available() throws IOException {
			if (in == null)
				return 0;
			return in.available();
		}
		
		public void close() throws IOException {
			if (in != null) {
				InputStream in = this.in;
				this.in = null;
				in.close();
			}
		}

		public int read() throws IOException {
			if (offset < length)
				return buf[offset++] & 0xFF;
			if (in == null)
				return -1;
			int b = in.read();
			// At the end of a file, move to the next and read again; the recursion ends once in is
			// null.
			if (b == -1) {
				next();
				return read();
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (in == null)
				return -1;
			if (b == null)
				throw new NullPointerException();
			if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) 
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return 0;
			if (offset >= length) {
				int n = in.read(b, off, len);
				if (n <= 0) {
					next();
					return read(b, off, len);
				}
				return n;
			} else {
				// Copies at most what is left in buf, so one call never mixes buffered bytes with
				// bytes read from the file.
				int c = length - offset;
				if (c < len)
					len = c;
				System.arraycopy(buf, offset, b, off, len);
				offset +=len;
				return len;
			}
		}
		
		private void next() throws IOException {
			++index;
			if (in != null) {
				in.close();
			}
			if(index<files.length) {
				in = new FileInputStream(files[index]);
				// prepend a new line
				offset = 0;
				buf[0] = (byte)'\n';
				// For an empty file read returns -1, offset 0 is not below length, and no
				// separator is served for that file.
				length = in.read(buf, 1, buf.length-1);
				
				// skip a byte order mark at the start of the file
				if(length<=0) {
					return;
				}
				++length;
				if (length > 2) {
					int bomLength = 0;
					byte b = buf[1];
					if (IContentDescription.BOM_UTF_16BE[0]==b
							&& IContentDescription.BOM_UTF_16BE[1]==buf[2]) {
						bomLength = 2;
					} else if (IContentDescription.BOM_UTF_16LE[0]==b
							&& IContentDescription.BOM_UTF_16LE[1]==buf[2]) {
						bomLength = 2;
					} else if (length > 3
							&& IContentDescription.BOM_UTF_8[0]==b
							&& IContentDescription.BOM_UTF_8[1]==buf[2]
							&& IContentDescription.BOM_UTF_8[2]==buf[3]) {
						bomLength = 3;
					}
					if (bomLength > 0) {
						// E.g. a UTF-8 mark fills buf[1..3]; offset becomes 3 and buf[3] is
						// overwritten with the newline, so reads yield the newline then the
						// content, without the mark.
						offset += bomLength;
						buf[offset] = (byte)'\n'; // keep the separating new line in front of the content
					}
				}				
			} else {
				in = null;
			}
		}
	}
	
	/**
	 * OS paths of the inputs in the order added; a path added twice is read once.
	 */
	private Set files = new LinkedHashSet();
	/**
	 * Warnings and errors from the last JavaScript run, or null when none were reported.
	 */
	private String messages;
	
	/**
	 * Reports informational messages and warnings.
	 */
	public boolean verbose;
	
	/**
	 * Obfuscates local symbols.
	 */
	public boolean munge;
	
	/**
	 * Preserve unnecessary semicolons.
	 */
	public boolean preserveAllSemiColons;

	/**
	 * Disable all micro optimizations.
	 */
	public boolean disableOptimizations;
	
	/**
	 * Type, 0 for javascript, otherwise for css.
	 */
	public int type;
	
	/**
	 * Charset to be used to read the input files and write the output file
	 */
	public String charset;
	
	/**
	 * Output filename
	 */
	public String output;
	
	/**
	 * Insert a line break after the specified column number.
	 */
	public int linebreak = -1;
	
	/**
	 * @param file the file to compress
	 */
	public void add(IFile file) {
		files.add(file.getLocation().toOSString());
	}
	
	/**
	 * Adds the files listed by a jsb or jsb2 profile.
	 *
	 * @param file the profile file
	 * @param profiles passed on to the profile loader
	 * @throws SAXException
	 * @throws IOException
	 */
	public void add(IFile file, String[] profiles) throws SAXException, IOException {
		String[] includes = null;
		String ext = file.getFileExtension();
		String src = file.getLocation().toOSString();
		if("jsb".equalsIgnoreCase(ext)) {
			includes = ProfileLoader.getIncludes(src, profiles);
		} else if("jsb2".equalsIgnoreCase(ext)) {
			includes = ProfileLoader.getFiles(src, profiles);
		}
		if(includes!=null) {
			FileUtils utils = new FileUtils();
			for(int i=0; i<includes.length; ++i) {
				// Each include is resolved against the profile's own path; other extensions add
				// nothing.
				files.add(utils.resolve(src, includes[i], true));
			}
		}
	}
	
	public String getMessages() {
		return messages;
	}
	
	public void run() throws IOException {
		Reader in = null;
		Writer out = null;
		InputStream stream = null;
		
		String[] files = new String[this.files.size()];
		this.files.toArray(files);
		try {
			// run needs at least one added file; with none, opening the first path fails.
			if(files.length==1) {
				if(charset==null) {
					in = new FileReader(files[0]);
				} else {
					stream = new FileInputStream(files[0]);
					in = new InputStreamReader(stream, charset);
				}
			} else {
				if(charset==null) {
					in = new InputStreamReader(new MultiInputStream(files));
				} else {
					stream = new MultiInputStream(files);
					in = new InputStreamReader(stream, charset);
				}
			}
			
			// Without a charset both reading and writing use the platform default encoding.
			if(charset==null) {
				out = new FileWriter(output);
			} else {
				out = new OutputStreamWriter(new FileOutputStream(output), charset);
			}
			
			if(type==0) { // javascript
				JavaScriptErrorReporter errorReporter = new JavaScriptErrorReporter();
				try {
					JavaScriptCompressor compressor = new JavaScriptCompressor(in, errorReporter);
					compressor.compress(out, linebreak, munge, verbose, preserveAllSemiColons, disableOptimizations);
				} finally {
					// Read in finally so messages gathered before a failed compression stay
					// available.
					messages = errorReporter.getMessages();
				}
			} else { // css
				new CssCompressor(in).compress(out, linebreak);
			}
			// A write failure, such as a full disk, is reported here, not lost at close.
			out.flush();
		} finally {
			// Close failures are ignored so they do not replace an exception thrown by the body.
			if(out!=null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			} else if(stream!=null) {
				// The stream is closed on its own only when no reader was built around it;
				// otherwise closing the reader closes it.
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
