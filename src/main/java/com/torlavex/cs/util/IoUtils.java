package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

@Version("@(#) %full_filespec: IoUtils.java,14:java:W#1 %")
public class IoUtils
{
    /**
     * Reads bytes from a stream, waiting if necessary until the array is full.
     *
     * <p>Reads a fixed number of bytes that must be available, and detects
     * the case in which there aren't enough by timing out.</p>
     *
     * @param is is the InputStream from which to read
     * @param bytes is an array of bytes to read from the stream, and the length
     * of the read is {@code bytes.length}
     *
     * @throws IOException if there is some read error, too few bytes, or we time out.
     */
    public static void readUntilFull(InputStream is, byte[] bytes)
            throws IOException
    {
        // A zero-length array returns without touching the stream; otherwise a read of length 0
        // would return 0 and be taken as end of stream.
        if(bytes.length == 0) {
            return;
        }

        int remainingBytes = bytes.length;
        // The counter is never reset after a successful read, so the 3000 polls of 100 ms (300 s)
        // cap the total idle time of the whole call, not each gap between reads.
        int tenthsOfTimeSlept = 0; // we increment this by 0.1 sec (100 msec)

        while(true)
        {
            if(is.available() == 0) {
                // Give up after waiting 5 minutes in total.
                if(tenthsOfTimeSlept++ >= 3000) {
                    throw new IOException("Timed out while reading input");
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    // Save the interrupted status and stop waiting.
                    Thread.currentThread().interrupt();
                    // Leaving the loop here always ends in the IOException below, because
                    // remainingBytes is still above zero, and the interrupt flag stays set for the
                    // caller.
                    break;
                }
            } else {
                // The offset is the count already read. For a 10-byte array with 4 bytes read,
                // this reads at offset 4 for up to 6 bytes.
                int justRead = is.read(bytes, bytes.length - remainingBytes, remainingBytes);
                if(justRead < 1) {
                    // A result of -1 means end of stream, which is reported below as a short read.
                    break; // nothing more could be read
                }
                remainingBytes -= justRead;
                if(remainingBytes == 0) { // we're done so return
                    return;
                }
            }
        }
        if(remainingBytes > 0) {
            throw new IOException("Tried to read " + bytes.length + " bytes from stream, but only "
                                  + (bytes.length - remainingBytes) + " were available");
        }
    }

    /**
     * Closes streams and the like, ignoring only IOExceptions - other runtime
     * exceptions will still be thrown.
     * @param closeable the object to close; may be null
     */
    public static void closeQuietly(Closeable closeable) {
            // A null argument is a no-op, and only IOException from close is swallowed.
            if (null == closeable) {
                return;
            }
            try {
                    closeable.close();
            } catch (IOException e) {
                    // Nothing to do here.
            }
    }

    public static void closeQuietly(Socket socket) {
           if (null == socket) {
                return;
            }
            try {
                    socket.close();
            } catch (IOException e) {
                    // Nothing to do here.
            }
    }

    public static boolean deleteFile(File rootFile) {
        if((rootFile != null)&&(rootFile.exists())){
            if(rootFile.isDirectory()){
                // A directory's entries are removed first because File.delete fails on a directory
                // that is not empty.
                File[] files = rootFile.listFiles();
                for(File file :files){
                    deleteFile(file);
                }
            }
            return rootFile.delete();
        }
        return true;
    }
    /**
     * Copies a file.
     * @param source is the file to copy.
     * @param destination is the file to copy to. <b>Existing files will be overwritten.</b>
     * @throws IOException if there are any problems. The destination is not deleted
     * on failure.
     */
    public static void copyFile(File source, File destination) throws IOException {
        FileChannel in = null;
        FileChannel out = null;
        destination.createNewFile();
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(destination).getChannel();
            in.transferTo(0, Long.MAX_VALUE, out);
        } finally {
            // Both channels are closed even when opening or transferring throws; a channel that
            // was never opened is still null and is skipped.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Creates a <b>non-temporary</b> empty file in the temp directory given by
     * {@code PTUtility.getTempDir()}.
     * @param prefix is an alphanumeric string that prefixes the temp name.
     * @return the file that was created.
     */
    public static File createWsTempFile(String prefix){
        String tempDir = PTUtility.getTempDir();
        for (int i = 0; i < 1000; i++) { // 1000 tries to get a random temp name
            String editorTempFile = DbUtils.GetRandomFileName(prefix);
            File editTemp = new File(tempDir, editorTempFile);
            try {
                // createNewFile fails if the file already exists, so a name taken by another
                // process between the two checks just moves on to the next random name.
                if (!editTemp.exists() && editTemp.createNewFile()) {
                    return editTemp;
                }
            } catch (IOException e) {
                continue;
            }
        }
        // Only reached after every one of the 1000 names was taken or raised an IOException.
        throw new ChangeRuntimeException("Unable to create unique temp file after 1000 tries.");
    }

    /**
     * Copies the contents of an InputStream to a file.
     *
     * @param source the stream to be read
     * @param destination the file to be written to
     * @throws IOException if something goes wrong.
     * @throws FileNotFoundException if it's not created for some reason.
     */
    public static void copyStreamToFile(InputStream source, File destination) throws IOException {
        destination.createNewFile();
        FileChannel fos = new FileOutputStream(destination).getChannel();
        try {
            // Copies at most Integer.MAX_VALUE bytes, stopping earlier at end of stream. The
            // source stream is not closed here; the caller still owns it.
            fos.transferFrom(Channels.newChannel(new BufferedInputStream(source)), 0, Integer.MAX_VALUE);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Writes a string to a file using the system's configured character set
     * and overwriting the file.
     *
     * @param filename The name of the output file
     * @param data The string to write
     *
     * @see #writeFile(String, String, boolean, String)
     */
    public static void writeFile (String filename, String data)
        throws FileNotFoundException, IOException
    {
        writeFile(filename, data, false, PTUtility.getSystemData().GetJavaStringCharSet());
    }

    /**
     * Writes a string to a file using the specified character encoding.
     *
     * @param filename The name of the output file
     * @param data The string to write
     * @param append Append the data to an existing file if true;
     *        overwrite the file if false.
     * @param charSet The character encoding to use
     *
     * @see #writeFile(String, String)
     */
    public static void writeFile (String filename, String data, boolean append, String charSet)
        throws FileNotFoundException, IOException
    {
        BufferedWriter output = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(filename, append), charSet)
        );
        try {
            // A null data value still creates the file, or truncates it when append is false.
            if ( data != null ) {
                output.write(data, 0, data.length());
            }
            // Closing inside the try lets flush errors reach the caller. The quiet close in the
            // finally only matters when write throws, and closing an already closed writer does
            // nothing.
            output.close();
        } finally {
            IoUtils.closeQuietly(output);
        }
    }

    /**
     * Reads the contents of a file using the system's configured character set.
     *
     * @param filename The name of the input file
     *
     * @return the contents of the file or the empty string if the file is empty
     *
     * @see #readFile(String, String)
     */
    public static String readFile(String filename)
        throws FileNotFoundException, IOException
    {
        return readFile(filename, PTUtility.getSystemData().GetJavaStringCharSet());
    }

    /**
     * Reads the contents of a file using specified character encoding, or the
     * platform default if the encoding is empty.
     *
     * @param filename The name of the input file
     * @param charSet The character encoding to use
     *
     * @return the contents of the file or the empty string if the file is empty
     *
     * @see #readFile(String)
     */
    public static String readFile(String filename, String charSet)
        throws FileNotFoundException, IOException
    {
        StringBuilder data = new StringBuilder(128);

        BufferedReader reader = null;

        // An empty charset name falls back to the platform default encoding.
        if (charSet.length() == 0) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
        } else {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charSet));
        }

        try {
            String line = null;
            while((line = reader.readLine()) != null) {
                // readLine strips \n, \r and \r\n, and the separator is put only between lines. So
                // "a\r\nb\n" becomes "a" + Line_Separator + "b": line endings are normalized and
                // the trailing one is dropped.
                if ( data.length() > 0 ) {
                    data.append(PTUtility.Line_Separator);
                }
                data.append(line);
            }
        }
        finally {
            IoUtils.closeQuietly(reader);
        }

        return data.toString();
    }

    /**
     * Tries to rename two files, temporarily storing one file in the same directory.
     * The use case is:
     * <ul>
     * <li> File A is at location 'a'
     * <li> File B is at location 'b'
     * <li> File A and B are in the same directory.
     * <li> switch files
     * </ul>
     * @param fileA - a file in the same directory as fileB.
     * @param fileB - a file in the same directory as fileA.
     * @throws IOException if a rename was aborted.
     */
    public static void swapFiles(File fileA, File fileB) throws IOException {
        // Checked only when assertions are enabled; keeping both files in one directory keeps
        // every rename on one file system.
        assert fileA.getParentFile().equals(fileB.getParentFile());
        File tmp = File.createTempFile("in_rename", ".tmp", fileA.getParentFile());
        // The temp file only reserves a unique name; it is deleted so that fileA can be renamed
        // onto a path that does not exist.
        tmp.delete();  // Only the unique name is needed.

        try {
            if(!fileA.renameTo(tmp)) {
                throw new IOException("Could not rename '" + fileA.getPath() + "'");
            }

            if(!fileB.renameTo(fileA)) {
                // Moves the original fileA back from the temp name before reporting the failure.
                tmp.renameTo(fileA);
                throw new IOException("Could not rename '" + fileB.getPath() + "'");
            }
            if(!tmp.renameTo(fileB)) { // The last one; try to undo the previous renames.
                // Undoes both earlier renames in reverse order, restoring B and then A.
                fileA.renameTo(fileB);
                tmp.renameTo(fileA);
                throw new IOException("Could not rename '" + tmp.getPath() + "'");
            }
        } finally {
            tmp.delete();
        }
    }
}
