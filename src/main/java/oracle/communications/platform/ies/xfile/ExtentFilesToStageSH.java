/*
 * Feeds the XML content of one file into a Stage in two passes: first through
 * ExtentFilesRollCallToStageSAXHandler, then through ExtentFilesFillToStageSAXHandler, each built
 * with the same stage and listener. A .jar or .zip file is read entry by entry and each qualifying
 * entry is SAX-parsed, while a .xml file is parsed whole. Each pass reopens the file, so the first
 * handler sees all of the content before the second handler starts. Parse and I/O failures are
 * passed to the listener instead of being thrown.
 */
package oracle.communications.platform.ies.xfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageProcessingListener;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtentFilesToStageSH
  implements StageHandler
{
  private static final Logger log = Logger.getLogger("oracle.communications.platform.ies");
  /**
   * Fixed at construction; every processStage call re-reads this same file.
   */
  private File material;

  public ExtentFilesToStageSH(File material)
  {
    this.material = material;
  }

  public void processStage(Stage stage, StageProcessingListener listener)
  {
    // The extension match is case-sensitive, so "DATA.ZIP" falls through to the
    // IllegalArgumentException, as does a missing path or a directory.
    if ((this.material.isFile()) && ((this.material.getName().endsWith(".jar")) || (this.material.getName().endsWith(".zip"))))
    {
      try
      {
        processMaterialArchive(stage, listener, this.material);
      }
      catch (Throwable e)
      {
        // Catching Throwable also forwards Errors to the listener; a failure in the first pass
        // means the second pass never runs.
        listener.exceptionOccurred(e);
      }

    }
    else if ((this.material.isFile()) && (this.material.getName().endsWith(".xml")))
    {
      log.info("In processStage of  ExtentFilesToStageSH for xml File");
      try
      {
        processMaterialFile(stage, listener, this.material);
      }
      catch (Throwable e)
      {
        listener.exceptionOccurred(e);
      }

    }
    else {
      // Unlike parse failures, an unsupported file goes straight to the caller, and the listener
      // is not told.
      throw new IllegalArgumentException();
    }
  }

  private void processMaterialArchive(Stage stage, StageProcessingListener listener, File materialArchive)
    throws IOException, ParserConfigurationException, SAXException
  {
    // A ZipInputStream can be read only once, so each pass opens a fresh stream. The
    // try-with-resources still closes the file if parsing throws before zin.close is reached.
    try (FileInputStream in = new FileInputStream(materialArchive)) {
      // One handler instance receives every entry of the archive in order, so whatever state it
      // keeps carries across entries.
      processMaterialArchive(in, new ExtentFilesRollCallToStageSAXHandler(stage, listener));
    }
    try (FileInputStream in = new FileInputStream(materialArchive)) {
      processMaterialArchive(in, new ExtentFilesFillToStageSAXHandler(stage, listener));
    }
  }

  private void processMaterialArchive(InputStream materialArchive, DefaultHandler handler) throws IOException, ParserConfigurationException, SAXException {
    ZipInputStream zin = new ZipInputStream(materialArchive);
    ZipEntry ze = null;
    while ((ze = zin.getNextEntry()) != null)
    {
      // The match is on the exact entry name, so a "config.txt" inside a subdirectory is still
      // parsed as XML. Directories and a jar's META-INF entries, such as its manifest, are skipped.
      if (ze.getName().equals("config.txt") || ze.isDirectory() || ze.getName().startsWith("META-INF/"))
      {
        continue;
      }
      // A fresh parser is built for each entry, with external general and parameter entities
      // turned off.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      // NonClosingInputStream keeps the parser from closing zin, so getNextEntry can still read
      // the remaining entries.
      parser.parse(new NonClosingInputStream(zin), handler);
    }

    zin.close();
  }

  private void processMaterialFile(Stage stage, StageProcessingListener listener, File materialFile) throws IOException, ParserConfigurationException, SAXException {
    log.info("In processMaterialFile of  ExtentFilesToStageSH for xml File");
    log.info("Before ExtentFilesRollCallToStageSAXHandler");
    try (FileInputStream in = new FileInputStream(materialFile)) {
      processMaterialFile(in, new ExtentFilesRollCallToStageSAXHandler(stage, listener));
    }

    log.info("Before ExtentFilesFillToStageSAXHandler");
    try (FileInputStream in = new FileInputStream(materialFile)) {
      processMaterialFile(in, new ExtentFilesFillToStageSAXHandler(stage, listener));
    }
  }

  private void processMaterialFile(InputStream materialFile, DefaultHandler handler) throws IOException, ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();

    // The wrapper leaves closing to the caller's try-with-resources block, which opened the
    // stream.
    parser.parse(new NonClosingInputStream(materialFile), handler);
  }

  /**
   * Stream wrapper that ignores close, so the parser cannot close the underlying stream.
   */
  private static class NonClosingInputStream extends FilterInputStream
  {
    public NonClosingInputStream(InputStream in)
    {
      super(in);
    }

    /**
     * Deliberately empty: whoever created the wrapped stream must close it.
     */
    public void close()
      throws IOException
    {
    }
  }
}
