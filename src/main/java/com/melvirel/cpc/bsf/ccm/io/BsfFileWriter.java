/*
 * Writes indented text to a file through PrintStream, replacing any existing content. Each indent
 * level adds four spaces, and writeln ends the line after the text.
 */
package com.melvirel.cpc.bsf.ccm.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class BsfFileWriter extends PrintStream
{
    private File file;
    
    public BsfFileWriter(String filename) throws FileNotFoundException
    {
        super(new FileOutputStream(filename, false));
        file = new File(filename);
    }

    /**
     * Zero or a negative indent writes no spaces, and an indent of 2 writes eight. A null text
     * still writes the indentation.
     */
    public void write(int indent, String text) throws IOException
    {
        while(--indent >= 0) super.print("    ");
        if(text != null) super.print(text);
    }

    public void writeln(int indent, String text) throws IOException
    {
        write(indent, text);
        writeln();
    }

    public void writeln() throws IOException
    {
        super.println();
    }
    
    public File getFile()
    {
        return file;
    }
}
