/*
 * Appends bytes to a file kept near a size limit and can return the file's tail as text. The
 * stream and its byte count are shared state guarded by outLock, taken by write, startup,
 * fileToString and a shutdown hook that closes the stream. file must be set before startup opens
 * the stream, and write does nothing while no stream is open.
 */
package org.velriren.ee.commons.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.config.ConfigProperty;

public class LogFile {

   Object outLock = new Object();
   FileOutputStream out;
   private File file;
   private final long maxFileSize;
   private long currentSize;

   public LogFile(long maxFileSize) {
      this.maxFileSize = maxFileSize;
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            synchronized (outLock) {
               close();
            }
         }
      });
   }

   public void file(File file) {
      this.file = file;
   }

   public void startup() throws FileNotFoundException {
      System.out.println("Agent traces in:" + file.getAbsolutePath());
      synchronized (outLock) {
         reopen();
      }
   }

   /**
    * Once the running count passes maxFileSize, reopen shrinks or restarts the file.
    */
   public void write(byte[] bytes) throws IOException {
      synchronized (outLock) {
         if (out != null) {
            out.write(bytes);
            currentSize += bytes.length;
            if (currentSize > maxFileSize) {
               reopen();
            }
         }
      }
   }

   long length() {
      return file != null ? file.length() : 0;
   }

   private void close() {
      IOUtils.closeQuietly(out);
      out = null;
   }

   /**
    * With LOG_APPEND on, an oversized file is first cut to its tail, then opened for appending;
    * otherwise it is overwritten from zero. Example: limit 1000, file 1200 bytes: cut keeps 500
    * bytes, 500 is under 1000, so writing appends and the count starts at 500.
    */
   void reopen() throws FileNotFoundException {
      close();
      boolean logAppendEnabled = ConfigProperty.LOG_APPEND.isEnabled();
      if (logAppendEnabled) {
         currentSize = length();
         if (currentSize > maxFileSize) {
            cut();
         }
         currentSize = length();
      }
      boolean append = logAppendEnabled && currentSize < maxFileSize;
      currentSize = append ? length() : 0;
      out = new FileOutputStream(file, append);
   }

   /**
    * Flushes so buffered writes are included; on OutOfMemoryError it retries with a 4 MB tail, and
    * any other failure gives NO DATA.
    */
   public String fileToString() {
      synchronized (outLock) {
         try {
            if (out == null) {
               return "NO DATA";
            }
            out.flush();
            return copyTrace(maxFileSize);
         } catch (OutOfMemoryError e1) {
            try {
               return copyTrace(4 * 1024 * 1024);// 4MB
            } catch (IOException e) {
               return "NO DATA";
            }
         } catch (Exception e) {
            return "NO DATA";
         }
      }
   }

   private String copyTrace(long size) throws IOException {
      ByteArrayOutputStream outLog = new ByteArrayOutputStream();
      copyTrace(outLog, size);
      return new String(outLog.toByteArray(), "UTF-8");
   }

   /**
    * Copies from max(0, length - sizeToRead) to the end, e.g. 4000 of a 10000-byte file starts at
    * byte 6000.
    */
   private void copyTrace(OutputStream out, long sizeToRead) throws IOException {
      try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
         long length = raf.length();
         if (length != 0) {
            long position = Math.max(0, length - sizeToRead);
            raf.seek(position);
            byte[] buffer = new byte[8192];
            int read = 0;
            while ((read = raf.read(buffer)) != -1) {
               out.write(buffer, 0, read);
            }
         }
      }
   }

   /**
    * Writes the last maxFileSize / 2 bytes to a .tmp sibling and moves it over the file; a failed
    * copy is ignored and the move still runs.
    */
   void cut() {
      if (currentSize > maxFileSize) {
         // Lo primero es truncar el fichero
         File temp = new File(file.getAbsolutePath() + ".tmp");
         try (FileOutputStream fout = new FileOutputStream(temp)) {
            copyTrace(fout, maxFileSize / 2);
         } catch (Exception e) {
            // Falla la truncacion del fichero
         }

         // Luego debemos realizar un rename seguro
         if (!secureCopy(temp, file)) {
            System.err.println("Trace file could not be renamed:" + file.getAbsolutePath());
         }
      }
   }

   /**
    * Tries a rename, then delete and rename, then a byte copy; the source is deleted after the
    * copy attempt, and false is returned only if that copy fails.
    */
   private boolean secureCopy(File src, File destination) {
      if (/*1 - intentar el rename*/!src.renameTo(destination)/*2 - borro y vuelvo a intentar la reubicacion*/) {
         if (!destination.delete() || !src.renameTo(destination)/*3 - copio caracter a caracter el fichero*/) {
            try (FileInputStream in = new FileInputStream(src);
                  FileOutputStream fout = new FileOutputStream(destination)) {
               IOUtils.copy(in, fout);
            } catch (IOException e) {
               return false;
            } finally {
               src.delete();
            }
         }
      }
      return true;
   }

}
