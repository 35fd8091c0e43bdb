package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV文件读取类
 *
 */
public class CSVReader {

    //The default separator to use if none is supplied to the constructor.
    public static final char DEFAULT_SEPARATOR = ',';

    public static final char DEFAULT_QUOTE_CHARACTER = '"';

    private BufferedReader br;

    private char quotechar;

    /**
     * Becomes false once getNextLine reaches end of input and never turns true again.
     */
    private boolean hasNext = true;

    private char separator;
    
    /**
     * 0 means the width is not known yet.
     */
    private int tokenCount = 0;
    

    /**
     * Constructs CSVReader using a comma for the separator.
     * 
     */
    public CSVReader(BufferedReader reader) {
        this(reader, DEFAULT_SEPARATOR);
    }

    /**
     * Constructs CSVReader with supplied separator.
     * 
     */
    public CSVReader(BufferedReader reader, char separator) {
        this(reader, separator, DEFAULT_QUOTE_CHARACTER);
    }

    /**
     * Constructs CSVReader with supplied separator and quote char.
     * 
     */
    public CSVReader(BufferedReader reader, char separator, char quotechar) {
        this.br = reader;
        this.separator = separator;
        this.quotechar = quotechar;
    }

    /**
     * Reads the entire file into a List with each element being a String[] of tokens.
     * 
     * @return a List of String[], with each String[] representing a line of the file.
     * 
     * @throws IOException if bad things happen during the read
     */
    public List readAll() throws IOException {

        List allElements = new ArrayList();
        while (hasNext) {
            String[] nextLineAsTokens = readNext();
            // The final readNext call returns null when input ends, so it is not added.
            if (nextLineAsTokens != null)
                allElements.add(nextLineAsTokens);
        }
        return allElements;

    }

    /**
     * Reads the next line from the buffer and converts to a string array.
     * 
     * @return a string array with each comma-separated element as a separate entry.
     * 
     * @throws IOException if bad things happen during the read
     */
    public String[] readNext() throws IOException {

        String nextLine = getNextLine();
        // hasNext is checked after the read, so the call that reaches end of input returns null.
        return hasNext ? parseLine(nextLine) : null;
    }

    /**
     * Reads the next line from the file, skipping empty lines and lines starting with "//".
     * 
     * @return the next trimmed line from the file, or null at the end of the file
     * @throws IOException if bad things happen during the read
     */
    private String getNextLine() throws IOException {

        String nextLine = br.readLine();
        if (nextLine != null)
            nextLine = nextLine.trim();
        while (nextLine != null && (nextLine.length() == 0 || nextLine.startsWith("//"))) {
            nextLine = br.readLine();
            if (nextLine != null)
                nextLine = nextLine.trim();
        }
        if (nextLine == null)
            hasNext = false;

        return hasNext ? nextLine : null;
    }

    /**
     * Parses an incoming String and returns an array of elements.
     * 
     * @param nextLine the string to parse
     * @return the comma-tokenized list of elements, or null if nextLine is null
     * @throws IOException if bad things happen during the read
     */
    private String[] parseLine(String nextLine) throws IOException {

        if (nextLine == null)
            return null;
        
        List<String> tokensOnThisLine = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false; //是否在引号里边
        boolean ifQuotedAndOK = false; //是否正确结束引号
        // A quote left open at the end of a line pulls in the next line, joined with "\n".
        // Continuation lines go through getNextLine, so they are trimmed, and blank or "//" lines
        // inside a quoted value are skipped.
        do {
            if (inQuotes) {
                // continuing a quoted section, reappend newline
                sb.append("\n");
                nextLine = getNextLine();
                // End of input inside an open quote is not an error. The text gathered so far
                // becomes the last token, and hasNext is already false.
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++) {

                char c = nextLine.charAt(i);
                if (c == quotechar) {
                    // this gets complex... 
                	// the quote may end a quoted block, or escape another quote.  
                    // do a 1-char lookahead:
                	if (inQuotes  // we are in quotes, therefore there can be escaped quotes in here.
                            && nextLine.length() > (i + 1)  // there is indeed another character to check.
                            && nextLine.charAt(i + 1) == quotechar) { // ..and that char. is a quote also.
                        // have two consecutive quotes, which is really a literal quote in the value
                        // skip over the next quote
                        sb.append(nextLine.charAt(i+1));
                        // A doubled quote inside quotes stands for one literal quote. Skip the
                        // second one.
                        i++;
                    } else {
                        //toggle
                        inQuotes = !inQuotes;
                        if (!inQuotes) {
                        	//正确结束引号
                        	ifQuotedAndOK = true;
                        }
                    }
                } else if (c == separator && !inQuotes) {
                    // a separator outside quotes ends the current token
                    String value = sb.toString().trim();
                    // Empty or whitespace-only tokens, including a quoted "", become null rather
                    // than "". Quoted values are trimmed as well.
                    tokensOnThisLine.add(value.length() == 0 ? null : value);
                    sb = new StringBuffer();
                    ifQuotedAndOK = false; 
                }
                else {
                	
                	//如果是正确结束引号以后,还出现字符,则说明出错了
                	if (ifQuotedAndOK && c != ' ') {
                		// After a closing quote, only spaces may come before the next separator.
                		// "\"a\" b" throws here.
                		throw new MagicException("CSV parse error: quoted string is not well finished \n   "+nextLine);
                	}
                    sb.append(c);
                }

            }
        } while (inQuotes);
        String value = sb.toString().trim(); //去除掉首尾空格
        // The last token is always added, so "a," yields {"a", null}.
        tokensOnThisLine.add(value.length() == 0 ? null : value);
        
        String[] tokens;

        // Once the column count is known, every line comes back with exactly that many entries.
        // With tokenCount 3, "a,b" gives {"a","b",null} and "a,b,c,d" drops "d".
        if (this.tokenCount > 0) {
        	//如果已经知道了列数为tokenCount,则按此列数返回,不足的列为null
        	tokens = new String[tokenCount];
        	int lineTokenCount = tokensOnThisLine.size();
        	for (int i = 0; i < tokenCount; i++) {
        		if (lineTokenCount > i) {
        			tokens[i] = tokensOnThisLine.get(i);
        		}
        		else {
        			tokens[i] = null;
        		}
        	}
        }
        else {
        	//否则,以本行的列数作为列数
        	tokens = tokensOnThisLine.toArray(new String[0]);
        	// The first parsed line, usually a header, fixes the column count for every later
        	// line.
        	tokenCount = tokens.length;
        }        
        return tokens;
    }


    /**
     * Closes the underlying reader.
     * 
     * @throws IOException if the close fails
     */
    public void close() throws IOException {

        br.close();
    }

	public int getTokenCount() {
		return tokenCount;
	}

	/**
	 * Set before reading to force a column count. 0 lets the next parsed line decide it.
	 */
	public void setTokenCount(int tokenCount) {
		this.tokenCount = tokenCount;
	}
    
}
