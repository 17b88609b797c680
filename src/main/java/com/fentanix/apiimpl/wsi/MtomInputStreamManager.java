package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.MultipartInputStreamManager;
import com.fentanix.apiimpl.util.SpillStreamFactory;
import com.fentanix.apiimpl.wsi.serialization.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * This class manages the logic of splitting MTOM/XOP messages into their component
 * individual streams.
 * It reads from a master input stream into a fixed-size master buffer and hands
 * out the bytes of each MIME part to caller-controlled input streams, reclaiming
 * buffer space after the caller has consumed it.
 * Bytes are only handed out up to the first position that could be the start
 * of a CR/LF/dashes MIME boundary.
 */
public final class MtomInputStreamManager
    extends MultipartInputStreamManager
                 /*
                  *      VARIABLES AND THEIR INTENDED MEANINGS
                  *
                  *      masterInputStream -- the overall input stream
                  *      crlfDashesMimeBoundary -- the MIME boundary with
                  *                         crlf and two dashes prefixed to it
                  *      masterBuffer -- the master buffer; it starts with a
                  *                         supplied crlf so the first boundary looks like all others
                  *      firstAvailableCallerBytePosition --
                  *                         the next buffer position a caller may read from
                  *      firstMasterBufUnfilledBytePosition --
                  *                         the first position where more data from the master
                  *                         input stream is written, i.e. just past the
                  *                         meaningful byte data in the master buffer
                  *      possibleCrlfBoundaryAt --
                  *                         the first position that could be the start of a
                  *                         crlf-dashes boundary, or NO_BOUNDARY_IN_BUFFER
                  *                         when there is none in the buffer
                  */
{
  /**
   * Shared initialization for both constructors.
   */
  private void ctorInit(String mimeBoundary, InputStream masterIS, 
      int masterBufferSize) {
    if (mimeBoundary==null) {
      throw new EngineRuntimeException(
          ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
          null,
          ExceptionContext.TRANSPORT_WSI_NO_MIME_BOUNDARY, 
          null);
    }
    // copy the crlf-dashes + mime boundary into one array
    crlfDashesMimeBoundary = new byte[CRLF_DASHES.length + mimeBoundary.length()];
    System.arraycopy(CRLF_DASHES, 0, crlfDashesMimeBoundary, 0, CRLF_DASHES.length);
    byte[] mbBytes = mimeBoundary.getBytes();
    System.arraycopy(mbBytes, 0, crlfDashesMimeBoundary, CRLF_DASHES.length, 
        mbBytes.length);
    
    this.masterInputStream = masterIS;
    // the buffer must at least hold the mime boundary plus some room
    // for a part header
    int minimumBufferSize = Math.max(masterBufferSize, 
        50+crlfDashesMimeBoundary.length);
    masterBuffer = new byte[minimumBufferSize];
    
    // get the first two bytes written with a supplied crlf, allowing
    // the first part of mime to be handled identically to the others
    masterBuffer[0] = (byte) '\r';
    masterBuffer[1] = (byte) '\n';
    firstAvailableCallerBytePosition = 0;
    // Marking position 0 as a possible boundary makes availableRightNow() return 0 until the first
    // search runs, and that search then starts on the supplied CRLF.
    possibleCrlfBoundaryAt = 0;
    firstMasterBufUnfilledBytePosition = 2;
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("MIME boundary: "+mimeBoundary);
      logger.traceDetail("Master buffer size: "+masterBufferSize);
    }
  } // ctorInit

  public MtomInputStreamManager(String mimeBoundary,
      String rootContentId,
      InputStream masterIS, 
      int masterBufferSize,
      SpillStreamFactory ssF) {
    super(rootContentId, ssF);
    ctorInit(mimeBoundary, masterIS, masterBufferSize);
  }
  /**
   * This flavor pulls the mime boundary and the root content-id out of
   * the message content type.
   * 
   * @param messageContentType the content type of the whole message
   * @param initialInputStream the master input stream
   * @param minimumBufferSize buffer size
   * @param ssF spill stream factory
   */
   public MtomInputStreamManager(String messageContentType,
      InputStream initialInputStream,
      int minimumBufferSize,
      SpillStreamFactory ssF) {
     // The root content-id can only be parsed after the super call, which must come first, so it
     // is set afterwards.
     super(null, ssF);
     String[] returnVals = parseOutStartAndBoundary(messageContentType);
     super.setRootContentId(returnVals[0]);
     ctorInit(returnVals[1], initialInputStream, minimumBufferSize);
  }
  
  /**
   * This will parse content-type and return both the root content ID
   * and the mime boundary.
   * Parameters are separated by semicolons, optionally surrounded by a
   * whitespace character; surrounding double quotes are removed from values.
   * @param messageContentType -- content type of the form
   *        multipart/related; start=...; boundary=...
   * @return second return val is the mime boundary,
   *       first return value is the root Content ID.
   */
   private String[] parseOutStartAndBoundary(String messageContentType) {
     // Each separator takes at most one whitespace character on each side; keys and values are
     // trimmed again below.
     String[] tokens = messageContentType.split("\\s?;\\s?");
     // peek at the type
     if ((tokens.length==0)|| !"multipart/related".equalsIgnoreCase(tokens[0])) {
       throw new EngineRuntimeException(
           ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
           null,
           ExceptionContext.TRANSPORT_WSI_BAD_HTTP_CONTENT_TYPE, 
           new String[]{messageContentType});
     }
     // start at the first item listed in the content type
     String rootId = "";
     // A missing boundary parameter leaves this null, which makes ctorInit throw.
     String mimeBoundary = null;
     for(int ii=1; ii<tokens.length; ii++) {
       String item = tokens[ii];
       int equalAt = item.indexOf('=');
       // This rejects tokens with no '=' and tokens with an empty key.
       if (equalAt <= 0) {
         // the content type had a wrong or malformed token
         throw new EngineRuntimeException(
             ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
             null,
             ExceptionContext.TRANSPORT_WSI_BAD_HTTP_CONTENT_TYPE, 
             new String[]{messageContentType});
       }
       String key = item.substring(0, equalAt);
       key = key.trim();  // handle whitespace
       String value = item.substring(equalAt+1).trim();
       // The length check keeps a lone quote character from being stripped. Example: "\"abc\""
       // becomes abc.
       if (value.length()>1 && value.startsWith("\"") && value.endsWith("\"")) {
         value = value.substring(1, value.length()-1);
       }
       // If a key repeats, the last value wins.
       if ("boundary".equalsIgnoreCase(key)) {
         mimeBoundary = value;
       } else if ("start".equalsIgnoreCase(key)) {
         rootId = value;
       }
     }
     String[] returnVals = new String[2];
     returnVals[0] = rootId;
     returnVals[1] = mimeBoundary;
    return returnVals;
  } // parseOutStartAndBoundary

  //*********************** MEMBER FIELDS

  private int firstAvailableCallerBytePosition = 0;
  private int firstMasterBufUnfilledBytePosition = 0;
  private InputStream masterInputStream;
  private byte[] masterBuffer;
  // marks that no possible boundary is in the buffer
  private static final int NO_BOUNDARY_IN_BUFFER = Integer.MAX_VALUE;
  private int possibleCrlfBoundaryAt=NO_BOUNDARY_IN_BUFFER;
  private boolean completeCrlfBoundary=false;  // whether a complete \r\n-- boundary appears in the buffer, 
                                      // right now
  // when this value is true, the manager has seen the end of the master
  // input stream, so only data in the buffer is available
  private boolean masterEOF = false;
  private byte[] crlfDashesMimeBoundary;
 private static final byte[] CRLF_DASHES =  "\r\n--".getBytes(); 

  //**********************fields END

  /**
   * Searches the master buffer, starting at the caller's position or the last
   * possible boundary, for the crlf-dashes MIME boundary.
   * Afterwards possibleCrlfBoundaryAt holds the position of the first complete or
   * partial (cut off by the end of the buffered data) boundary, or
   * NO_BOUNDARY_IN_BUFFER, and completeCrlfBoundary tells whether
   * the boundary found is complete.
   */
  private void lookForMimeBoundaryInBuffer() {
    int startAt;
    if (possibleCrlfBoundaryAt==NO_BOUNDARY_IN_BUFFER) {
      startAt=firstAvailableCallerBytePosition;
    } else {
      // Bytes before a recorded possible boundary were already scanned and start no boundary, so
      // the search resumes there instead of rescanning them.
      startAt = Math.max(possibleCrlfBoundaryAt, firstAvailableCallerBytePosition);
    }
    for(int candidate = startAt;
        candidate < firstMasterBufUnfilledBytePosition;
        candidate++) {
      if (masterBuffer[candidate] == crlfDashesMimeBoundary[0]) {
        boolean brokeInnerLoop = false;
        for (int mimedex=1; mimedex<crlfDashesMimeBoundary.length; mimedex++) {
          int bufferByteAt = candidate+mimedex;
          // The buffered data ends partway through a match. The candidate is held back until more
          // data arrives, so no byte of a boundary can be handed out.
          if (bufferByteAt>=firstMasterBufUnfilledBytePosition) {
            // scenario where we have a possible boundary, but there isn't enough
            // data in the buffer to check it
            completeCrlfBoundary = false;
            possibleCrlfBoundaryAt=candidate;
            return;
          }
          byte bufferByte = masterBuffer[bufferByteAt];
          byte boundaryByte = crlfDashesMimeBoundary[mimedex];
          if (boundaryByte!=bufferByte) {  
            // fail-fast scenario
            brokeInnerLoop = true;
            break;  // this is a break, not a continue
          }
        }
        if (!brokeInnerLoop) {
          completeCrlfBoundary = true;
          possibleCrlfBoundaryAt=candidate;
          return;
        }
      } // if this is a crlf-dashes at the candidate pos
    } // for candidate position in array, on or after firstAvailableCallerBytePosition
    possibleCrlfBoundaryAt=NO_BOUNDARY_IN_BUFFER;
    completeCrlfBoundary=false;
  } // lookForMimeBoundaryInBuffer

  /**
   * Moves the unconsumed bytes of the master buffer to its start,
   * adjusting all positions accordingly.
   */
  private void slideLeft() {
    // Nothing has been consumed, so there is nothing to move.
    if (firstAvailableCallerBytePosition ==0)  {
      return;
    }
    // This can be zero when everything was consumed; the positions are still rebased to 0.
    int shiftThisManyBytes = firstMasterBufUnfilledBytePosition - firstAvailableCallerBytePosition;
    if (shiftThisManyBytes>0) {

      System.arraycopy(masterBuffer, firstAvailableCallerBytePosition, 
          masterBuffer, 0, shiftThisManyBytes);
    }
    if (possibleCrlfBoundaryAt!=NO_BOUNDARY_IN_BUFFER)  {
      // This guard keeps the MAX_VALUE sentinel from being shifted into what looks like a real
      // position.
      possibleCrlfBoundaryAt-=firstAvailableCallerBytePosition; // do not change the special no-boundary value
    }
    firstMasterBufUnfilledBytePosition -= firstAvailableCallerBytePosition;
    firstAvailableCallerBytePosition=0;
  }  // slide left

  
  /**
   *  The number of bytes that can be handed out without possibly
   *  passing the start of a boundary.      */
  protected int availableRightNow() {
    int justPast;
    if (possibleCrlfBoundaryAt==NO_BOUNDARY_IN_BUFFER) {
      justPast = firstMasterBufUnfilledBytePosition;
    } else {
      justPast = possibleCrlfBoundaryAt;
    }
    // Example: the caller is at 10 and a possible boundary is at 40, so 30 bytes are available;
    // with no boundary, everything up to the unfilled position is available.
    int availableRightNow = justPast-firstAvailableCallerBytePosition;
    return availableRightNow;
  } // availableRightNow
  
  /** 
   * Copies bytes from the master buffer to the caller's bucket and refills
   * the buffer when all of it has been consumed.
   */
  protected int eatBytesFromBuffer(byte[] bucket, int destOffset, int howManyToEat)
      throws IOException {
    // Callers must keep howManyToEat within availableRightNow(), or boundary bytes reach the
    // part's stream.
    System.arraycopy(masterBuffer, firstAvailableCallerBytePosition, 
        bucket, destOffset, howManyToEat);
    firstAvailableCallerBytePosition+=howManyToEat;
    if (firstAvailableCallerBytePosition>=firstMasterBufUnfilledBytePosition) {
      // the caller has eaten everything in the buffer
      makeSomethingAvailable();
    }
    return howManyToEat;
  } // eatBytesFromBuffer

  /**
   * Skips to the next complete boundary, reads the part header and
   * returns an input stream for the part, or null when no complete boundary was found
   * or the boundary found is the closing delimiter.
   * @throws IOException when EOF happens in the middle of a part header
   */
  protected ManagedInputStream getNextContentInputStream() 
      throws IOException {
    makeSomethingAvailable();
    if (!completeCrlfBoundary) {
      return null;
    }
    // the part header begins right after the boundary
    firstAvailableCallerBytePosition=possibleCrlfBoundaryAt+crlfDashesMimeBoundary.length;
    possibleCrlfBoundaryAt=NO_BOUNDARY_IN_BUFFER;
    completeCrlfBoundary=false;
    // read out the part header
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int lastByte = -1; // sentinel value
    int crlfdex=0;
    // When this limit is reached, the loop ends without error and only the bytes read so far are
    // parsed as the header.
    final int MAX_BLOB_SIZE=10000;  // upper limit of header bytes read
    for (int giveUpDex=0; giveUpDex<MAX_BLOB_SIZE; giveUpDex++) {
      int thisByte;
      if (firstAvailableCallerBytePosition<firstMasterBufUnfilledBytePosition) {
        // Buffer bytes widen to signed ints. The byte array output stream keeps only the low 8
        // bits, so the header bytes come through unchanged.
        thisByte = masterBuffer[firstAvailableCallerBytePosition++];
      } else {
        // Once the buffer is drained, header bytes are read one at a time straight from the master
        // stream; the caller position stays equal to the unfilled position.
        thisByte = masterInputStream.read();
        if (thisByte<0) {
          masterEOF=true;
          // EOF inside a part header is an error
          throw Util.prematureEOF();
        }
      }
      // Two dashes right after the boundary make it the closing delimiter "--boundary--", so there
      // are no more parts.
      if (giveUpDex==1 && lastByte=='-' && thisByte=='-') {
        return null; // the closing delimiter: there is no next part
      }
      baos.write(thisByte);
      // an empty line (crlf crlf) is the end of the part header
      if (thisByte=='\r' || thisByte=='\n') {
        // A CR or LF that repeats the previous byte adds 2; otherwise it adds 1. For example, CR
        // LF CR LF counts 1, 2, 3, 4 and ends the header.
        crlfdex+=((thisByte==lastByte)?2:1);
        if (crlfdex>=4) {
          lastByte=thisByte;
          break;
        }
      } else {
        crlfdex = 0;
      }
      lastByte=thisByte;
    } //for 10000
  // bring all content-* lines in
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    baos = null;
    LineNumberReader lnr = new LineNumberReader(new InputStreamReader(bais));
    bais = null;
    String theLine = null;
    String contentId=null;
    // A part without a Content-Transfer-Encoding header counts as binary.
    String encoding = "binary";
    while ((theLine = lnr.readLine())!=null) {
      // The limit of 2 keeps any colons inside the value, such as in a Content-ID.
      String[] hv = theLine.split("\\s?:\\s?", 2);
      if (hv.length<2) {
        continue; // not a header line
      }
      String header = hv[0].trim();
      if ("Content-ID".equalsIgnoreCase(header)) {
        contentId = hv[1].trim();
      } else if ("Content-Transfer-Encoding".equalsIgnoreCase(header)) {
        encoding = hv[1].trim();
      }
    }
    if (contentId==null || contentId.length()==0) {
      throw new EngineRuntimeException(
          ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
          null,
          ExceptionContext.TRANSPORT_WSI_NO_CONTENT_ID, 
          null);
    }
    if (!("binary".equalsIgnoreCase(encoding) || "8bit".equalsIgnoreCase(encoding))) {
      throw new EngineRuntimeException(
          ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
          null,
          ExceptionContext.TRANSPORT_WSI_UNSUPPORTED_ENCODING,
          new String[]{encoding});
    }
    ManagedInputStream contentInputStream = (ManagedInputStream) instantiateContentInputStream(contentId);
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("found part in stream "
        + contentId
        + "; "
        +System.identityHashCode(contentInputStream));
    }
    // This slides and refills the buffer and searches for the boundary that ends the new part.
    makeSomethingAvailable();
    return contentInputStream;
  } // getNextContentInputStream()
  

  /** Uses the internal buffer positions to tell whether the current part has been read completely. */
  protected boolean isManagedInputStreamAtLogicalEOF()
      throws IOException {
    // With a complete boundary, the part ends exactly when the caller reaches the boundary.
    if ( completeCrlfBoundary ) {
      // at EOF only if the caller has reached the boundary
      return firstAvailableCallerBytePosition==possibleCrlfBoundaryAt;
    } else if (possibleCrlfBoundaryAt == NO_BOUNDARY_IN_BUFFER) {
      if (firstAvailableCallerBytePosition<firstMasterBufUnfilledBytePosition-1) {
        return false;
      }
      if (masterEOF) {
        return true;
      }
      // need more data to decide
      makeSomethingAvailable();
      // The recursion follows a refill. At the end of the master stream, the refill leaves either
      // a complete boundary or throws, so the next call returns.
      return isManagedInputStreamAtLogicalEOF();
    } else {
      // a partial boundary is in the buffer
      if (firstAvailableCallerBytePosition<possibleCrlfBoundaryAt) {
        return false;
      }
      if (masterEOF) {
        return true;
      }
      makeSomethingAvailable();
      return  isManagedInputStreamAtLogicalEOF();
    }
  } // isManagedInputStreamAtLogicalEOF




  /**
   * Slides the buffer left, fills it from the master input stream as far as
   * possible and looks for a boundary in it.
   * @throws IOException when the master input stream ends without a complete boundary
   */
  protected void makeSomethingAvailable()
      throws IOException {
    slideLeft();
    // The buffer is filled to the end before searching, so this call blocks until the buffer is
    // full or the master stream ends.
    while ((masterBuffer.length-firstMasterBufUnfilledBytePosition)>0) {
      int howManyRead = masterInputStream.read(masterBuffer, firstMasterBufUnfilledBytePosition 
        ,masterBuffer.length-firstMasterBufUnfilledBytePosition);
      if (howManyRead<0) {
        // no other data will ever be available
        masterEOF = true;
        lookForMimeBoundaryInBuffer();
        if (!completeCrlfBoundary) {
          // The master stream ended and no complete boundary is in the buffered data, so the
          // closing delimiter never arrived.
          throw Util.prematureEOF();
        }
        return;
      } else if (howManyRead==0) {
        // a zero-length read; read a single byte to find out
        // whether the stream has ended
        int oneByte = masterInputStream.read();
        if (oneByte<0) {
          masterEOF=true;
          lookForMimeBoundaryInBuffer();
          if (!completeCrlfBoundary) {
            throw Util.prematureEOF();
          }
          return;
        }
        masterBuffer[firstMasterBufUnfilledBytePosition++]=(byte) oneByte;
      } else  { // there were BYTES in the input
        firstMasterBufUnfilledBytePosition += howManyRead;
     }
  } // while buffer admits further buffering
  lookForMimeBoundaryInBuffer();
  return;
 } // makeSomethingAvailable
}
