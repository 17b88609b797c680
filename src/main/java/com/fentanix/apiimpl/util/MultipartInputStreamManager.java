package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.TransportLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This abstract class addresses the following use case: A multipart mime document, when being read, should substantially have the
 * same semantics that <code>InputStream</code>s have. This includes calling <code>read, skip, available</code>, etc. An instance
 * of <code>InputStream</code> can be retrieved for the root body part of the document, and if this document has other (nested) body parts,
 * additional instances of <code>InputStream</code> can be retrieved for any of those parts.
 * <p>
 * Consider now an application scenario in which we call <code>in = getInputStream(partX)</code>, then call <code>in.read()</code> some
 * number of times, non-empty, and then call <code>in = getInputStream(root)</code>.
 * Should this be allowed? (And, as implied by its inclusion in these comments, it is.)
 * We believe, yes, because the fact that different <code>InputStream</code>s have been instantiated by calls to, say,
 * <code>getInputStream</code> does not unambiguously or necessarily imply
 * any shape or semblance of the order that those streams will be read in. If <code>in</code>, as shown above, is <code>partX</code>,
 * and hence is a reference to <code>partX</code>, the application will expect to be able to call <code>in.read()</code> some number of times,
 * get that much data from the underlying <code>partX</code>,
 * then later (perhaps much later), call <code>in.read()</code>, and again get the following data from <code>partX</code>.
 * We must have a mechanism for saving that data for this way-later use.
 * <p>
 * However, in a multipart mime document, once bytes have been consumed from a stream, they cannot be accessed in a "random-access" way.
 * When <code>partY</code> is read in its entirety, after it, we cannot read <code>partX</code> again.
 * Bytes that are read, are read, and we cannot back up.
 * In order to enable such logically valid things as moving from part to another back to root, and back to part,
 * we need the abstractions provided by instances of this class.
 */
public abstract class MultipartInputStreamManager 
{
    protected static final TransportLogger logger = TransportLogger.getLogger
    (MultipartInputStreamManager.class, SubSystem.WSI);

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //-------------------------------   nested   class ---   ManagedInputStream   ---------------
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    /**
     * Simple subclass of <code>InputStream</code> that forwards all of its methods to
     * the enclosing instance of {@link MultipartInputStreamManager}, or to its spill stream once it has one.
     */
    protected final class ManagedInputStream extends InputStream
    {
	// the enclosing manager that this MIS forwards to
	private final MultipartInputStreamManager mgr;

	// if true, in spite of whatever state the underlying part might have,
	// we can never return data from this stream.
	private boolean closed = false;
	private boolean isClosed() { return closed; }
	private void    setIsClosed( boolean isClosed ) { closed = isClosed; }

	// constructor. can only instantiate instances of this subclass via methods of the "main" class
	private ManagedInputStream( MultipartInputStreamManager mgr, String contentId )
	{
	    this.mgr       = mgr;
	    this.contentId = contentId;
	}

	// null while the part is read from the manager; this instance itself once exhausted;
	// otherwise the stream holding the drained content of the part
	private InputStream spillStream = null;
	private void setSpillStream( InputStream spillStream )
	{
	    this.spillStream = spillStream;
	}
	private InputStream getSpillStream()
	{
	    return spillStream;
	}

	// cf comments in drainActiveMisToSpillStream
	private boolean isSpillStreamExhausted()
	{
	    // A stream that holds itself as its spill stream has its part fully consumed. Every read
	    // then returns -1, and available and skip return 0.
	    return spillStream == this;
	}

	// when drainActive has established a spill stream, we need to know about it
	private boolean hasActiveSpillStream()
	{
	    return (spillStream != null && spillStream != this);
	}

	// content id of the part that's encapsulated in this shim reference
	private final String contentId;
	private String getContentId() { return contentId; }

	    // see comments in read method
	public int available() throws IOException
	{
	    if ( isClosed()             ) return 0;
	    if ( isSpillStreamExhausted() ) return 0;
	    return (spillStream == null)
		       ? mgr.available( this )
		       : spillStream.available();
	}

	public void close() throws IOException
	{
	    if ( isClosed()             ) return;
	    if ( isSpillStreamExhausted() ) return;
	    // Without a spill stream the manager may give this stream one when it activates it. In
	    // that case mgr.close calls back into this method to close that spill stream.
	    if (spillStream == null)
		mgr.close( this );
	    else
	    {
		spillStream.close();
		spillStream = this;
	    }
	    setIsClosed( true );
	}

	// see comments in read method
	public int read() throws IOException
	{
	    final byte[] oneByte = new byte[ 1 ];
	    final int    result  = read( oneByte );
	    if ( result < 0 )
		return result;
	    // convert the single byte that we read to an unsigned integer,
	    // per the specification of the underlying interface
	    return ( 0xff & oneByte[ 0 ] );
	}

	// see comments in read( byte[], int, int ) method
	public int read( byte[] b ) throws IOException
	{
	    return read( b, 0, b.length );
	}

	   // Reads from the manager until the part has been drained to a spill stream, then from the spill stream.
	   // Hitting the end of the data closes this stream.
	public int read( byte[] b, int off, int len ) throws IOException
	{
	    if ( isClosed()             ) return -1;
	    if ( isSpillStreamExhausted() ) return -1;

	    final int howMany =(spillStream == null)
		                  ? mgr.read( this, b, off, len )
		                  : spillStream.read( b, off, len );
	    // Reaching the end closes the stream, so the source reports the end once and the closed
	    // check reports it after that.
	    if ( howMany < 0 )
		close();
	    return howMany;
	}

	// see comments in read method
	public long skip( long n ) throws IOException
	{
	    if ( isClosed()             ) return 0;
	    if ( isSpillStreamExhausted() ) return 0;

	    return (spillStream == null)
		                     ? mgr.skip( this, n )
		                     : spillStream.skip( n );
	}

    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //------------------end   nested   class ---   ManagedInputStream   ---------------
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------

    // methods of the manager that serve the (nested) ManagedInputStream
    private int read( ManagedInputStream requestingMIS, byte[] b, int off, int len ) throws IOException
    {
	// make the requesting stream the active one; if that gave it a spill stream, read from there.
	ensureThisMisIsActive( requestingMIS );
	// Activation may give this stream the spill stream of an instance drained earlier, or mark it
	// exhausted. The call back into the stream then reads that spill stream or returns -1.
	if (requestingMIS.getSpillStream() != null)
	    return requestingMIS.read( b, off, len );

	if ( isManagedInputStreamAtLogicalEOF() )
	    return -1;

	// More data is requested once only. If nothing is available after that, eatBytesFromBuffer is
	// asked for zero bytes.
	int availableRightNow = availableRightNow();
	if ( availableRightNow == 0 )
	{
	    makeSomethingAvailable();
	    availableRightNow = availableRightNow();
	}
	// Never copies more than the caller asked for or more than is buffered. For example, 500
	// buffered bytes and a len of 2048 copy 500.
	final int howManyToEat = Math.min( availableRightNow, len );
	final int howManyDidEat = eatBytesFromBuffer( b, off, howManyToEat );
	return howManyDidEat;
    }

    private int available( ManagedInputStream requestingMIS ) throws IOException
    {
	ensureThisMisIsActive( requestingMIS );

	if ( requestingMIS.getSpillStream() != null)
	    return requestingMIS.available();

	// only if closed directly (as opposed to being drained to the stash) need we worry about this case.
	if ( requestingMIS.isClosed() )
	    return 0;

	int availableRightNow = availableRightNow();
	if ( availableRightNow > 0 )
	    return availableRightNow;

	if ( isManagedInputStreamAtLogicalEOF() )
	    return 0;

	makeSomethingAvailable();
	// Recurses, pulling in more data each time, until bytes are available or the part reaches its
	// logical end.
	return available( requestingMIS );
    }

    private void close( ManagedInputStream requestingMIS ) throws IOException
    {
	// Even closing makes the stream active first. That can drain the current part and advance
	// through the document, draining every part passed over.
	ensureThisMisIsActive( requestingMIS );

	if ( requestingMIS.getSpillStream() != null)
	    requestingMIS.close();
    }

    // skips by reading single bytes through the requesting stream
    private long skip( ManagedInputStream requestingMIS, long howManyToSkip ) throws IOException
    {
	ensureThisMisIsActive( requestingMIS );

	if ( requestingMIS.getSpillStream() != null)
	    return requestingMIS.skip( howManyToSkip );

	if ( howManyToSkip < 0 ) return 0;

	long skippedSoFar = 0;
	while ( skippedSoFar < howManyToSkip )
	{
	    // A read failure ends the skip early and reports the count skipped so far instead of
	    // throwing.
	    try
	    {
		if ( requestingMIS.read() < 0 )
		    return skippedSoFar;
		skippedSoFar++;
	    }
	    catch ( IOException ioe )
	    {
		return skippedSoFar;
	    }
	}
	return howManyToSkip;
    }


    //--------------------------------------------------------------------------------------------
    // Other members and methods of the enclosing class MultipartInputStreamManager.
    //--------------------------------------------------------------------------------------------

    protected MultipartInputStreamManager( String rootContentId, SpillStreamFactory ssF )
    {
	// A null root id counts as "don't care" in contentIdsMatch, so the root stream then takes
	// whichever part comes first.
	this.rootContentId = rootContentId;
	this.ssF = ssF;
    }
    // the content id for the root body part
    private String rootContentId = null;
    protected void setRootContentId( String rootContentId ) { this.rootContentId = rootContentId; }
    // supplies the streams that bypassed parts are drained to; if null, bypassed content is discarded
    private   SpillStreamFactory  ssF;

// bypass stash for parts that we've had to skip.
// note that we cannot drain such a part to a spill stream until and unless it becomes inactive
// (i.e., until its methods are no longer directed at the "active mis."), but note also that we must drain
// to a spill stream or all will be lost forever.
private ManagedInputStream getBypassedPart( String contentID )
{
	if ( bypassedParts == null )
	    return null;
	return(ManagedInputStream) bypassedParts.get( contentID );
}
private Map bypassedParts = null; // contains entries contentID → ManagedInputStream
private void putBypassedPart( ManagedInputStream mis )
{ 
    if ( bypassedParts == null ) bypassedParts = new HashMap();
    bypassedParts.put( mis.getContentId(), mis );
    if (logger.isDetailTraceEnabled())
	logger.traceDetail( "bypassed part " + mis.getContentId() +"; " + System.identityHashCode( mis ));
}

// the stream whose part is currently being read from the underlying document
private ManagedInputStream activeMIS = null;

public InputStream getRootInputStream()
{
    return this.instantiateContentInputStream( rootContentId);
}

	   // the public API for this class
public InputStream instantiateContentInputStream( String contentId )
{
    // A part that was already drained returns the same instance, so all callers share its spill
    // stream and its read position.
    final ManagedInputStream bypassedPart = getBypassedPart( contentId );
    if ( bypassedPart != null )
    {
	return bypassedPart;
    }

    final ManagedInputStream mis = new ManagedInputStream( this, contentId );
    if (logger.isDetailTraceEnabled())
	logger.traceDetail( "instantiated reference to part " + contentId +"; " + System.identityHashCode( mis ));
    return mis;
}
// once the active mis is no longer the one being read, its remaining content has to be drained
// to a spill stream. otherwise, the data is forever lost.
private byte[] drainBuffer = null;
private void drainActiveMisToSpillStream() throws IOException
{
    if ( activeMIS == null ) return;
    if ( activeMIS.hasActiveSpillStream() ) return;

    // With no factory the rest of the part is read and discarded, and the part ends up marked
    // exhausted.
    final boolean needSpillStream = ( ssF != null && activeMIS.getSpillStream() == null );
    
    // a single buffer is reused over multiple drain calls
    if ( drainBuffer == null ) drainBuffer = new byte[ 2 * 1024 ];

    // grab a spill stream, and drain active to it
    OutputStream ssOs = null;
    SpillStreamFactory ssInstance = null;
    if ( needSpillStream )
    {
	// Each drained part gets its own factory instance. Its output is written and closed before its
	// input is read.
	ssInstance = ssF.getInstance();
	ssOs = ssInstance.getOutputStream();
    }

    int totalBytes = 0;
    // Reading to the end below closes activeMIS through its own read. The saved flag lets the
    // spill stream be read afterwards.
    final boolean previousIsClosed = activeMIS.isClosed();
    int howMany;
    try
    {
    // These reads go through the manager with activeMIS still active, so the drain must run before
    // activeMIS is reassigned.
    while ( ( howMany = activeMIS.read( drainBuffer )) >= 0 )
    {
	if ( needSpillStream )
	{
	    ssOs.write( drainBuffer, 0 , howMany );
	    totalBytes += howMany;
	}
    }
    }
    catch ( IOException | RuntimeException e )
    {
	// the drain failed: release the spill stream and what it was written to
	if ( needSpillStream )
	{
	    // On failure the part is neither stashed nor given a spill stream, and the exception
	    // reaches the read that caused the switch.
	    ssOs.close();
	    ssInstance.getInputStream().close();
	}
	throw e;
    }

    // nothing was kept: mark the stream as exhausted
    if ( totalBytes == 0 )
    {
	// An empty part, or any part drained with no factory, is marked exhausted. Its closed flag
	// stays as the end-of-part read left it.
	if ( needSpillStream ) ssOs.close();
	activeMIS.setSpillStream( activeMIS );
    }
    else
    // when a real sequence of bytes has been drained, close the output and
    // read the rest of the part from the spill stream
    if (needSpillStream )
    {
	ssOs.close();
	activeMIS.setSpillStream( ssInstance.getInputStream() );
	// Undoes the close done by the end-of-part read, so the drained bytes can still be read.
	activeMIS.setIsClosed( previousIsClosed );
    }

    // Stashed even when exhausted, so a later request for this id finds the instance instead of
    // searching the document again.
    putBypassedPart( activeMIS );
}
    // compares content ids, either of which could legitimately be null.
    private static final boolean contentIdsMatch( String activeID, String desiredID )
    {
        if ( activeID  == desiredID )
            return true;
        if ( desiredID == null ) // treat null as "don't care"
            return true;
        if ( activeID == null )  // desiredID is not null here
            return false;

        if ( desiredID.equals( activeID ) ) // we ordinarily expect this. 
            return true;

        // the desired id may be URL-encoded
        if ( desiredID.length() >= activeID.length() &&
             ( desiredID.indexOf( "%" ) >= 0 || desiredID.indexOf( "+" ) >= 0 ) )
        {
            String decodedDesiredID;
            try
            {
                decodedDesiredID = URLDecoder.decode( desiredID, "utf-8" );
            }
            catch ( UnsupportedEncodingException e )
            {
                // Every Java platform must support UTF-8, so this platform-charset fallback is not
                // expected to run.
                decodedDesiredID = URLDecoder.decode( desiredID );
            }
            if ( decodedDesiredID.equals( activeID ))
                return true;
        }

        return false;
    }
private void ensureThisMisIsActive( ManagedInputStream desiredMIS ) throws IOException
{
    if ( activeMIS == desiredMIS )
	return;

    // distinct placeholder ids, so that a missing stream never matches the other one
    final String activeID  = ( activeMIS  == null ) ? "\001" : activeMIS.getContentId();
    final String desiredID = ( desiredMIS == null ) ? "\002" : desiredMIS.getContentId();

    // A different instance for the same part is served from the active part without becoming
    // active itself. This check repeats on every call.
    if ( activeMIS != null && contentIdsMatch( activeID, desiredID ) )
	return;

    // The stash lookup uses the desired id exactly, without the URL decoding that contentIdsMatch
    // applies.
    ManagedInputStream previouslySeenMIS = getBypassedPart( desiredID );
    if ( previouslySeenMIS != null )
    {
	// Drain while the outgoing part is still active; otherwise its remaining bytes are lost.
	drainActiveMisToSpillStream();
	activeMIS = previouslySeenMIS;
    }
    else // advance through the document, draining each part passed over, until the desired part is reached
    do
    {
	// On the first pass this drains the part being left. On later passes it drains the part just
	// passed over, so each skipped part gets stashed.
	drainActiveMisToSpillStream();
	activeMIS = getNextContentInputStream();
	// Running off the end of the document without a match is an error, not an end of stream.
	if ( activeMIS == null )
	    throw new EngineRuntimeException( ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM,
					      null,
					      ExceptionContext.TRANSPORT_WSI_MISSING_BODY_PART,
					      new String[]{ desiredID } );
    } while ( ! contentIdsMatch( activeMIS.getContentId(), desiredID ));

    // the desired stream inherits the closed and spill state of the instance it replaces
    if ( activeMIS != null )
    {
	// A stream created before its part was drained takes over that part's spill stream, so both
	// instances share one read position.
	desiredMIS.setIsClosed( activeMIS.isClosed() );
        // The exhausted marker is reset to point at the desired stream itself. Copying the other
        // instance would forward reads to it instead.
        if ( activeMIS.isSpillStreamExhausted() )
            desiredMIS.setSpillStream( desiredMIS );
        else
            desiredMIS.setSpillStream( activeMIS.getSpillStream() );
    }

    if (logger.isDetailTraceEnabled())
	logger.traceDetail( "activating part " + desiredID + "; " + System.identityHashCode( desiredMIS ));
    activeMIS = desiredMIS;
}
		//   glue functions   ----------------------------------------------------------------------

    /**
     * @return true if the active body part has no more content.
     * @throws IOException - pass through....
     */
    protected abstract boolean         isManagedInputStreamAtLogicalEOF() throws IOException;

    /**
     * @return the number of decoded bytes that can be copied right now
     */
    protected abstract int availableRightNow();

    /**
     * @return the next body part of the document, or null if there is none
     */
    protected abstract ManagedInputStream getNextContentInputStream() throws IOException;

    /**
     * @param b
     * @param offset
     * @param maxLength
     * @return greater than zero if bytes have been copied from buffer to b, less than zero if we've hit the eof.
     */
    protected abstract int eatBytesFromBuffer( byte[] b, int offset, int maxLength ) throws IOException;

    /** makes more bytes of the active body part available, if there are any.
     * @throws IOException - passthrough
     */
    protected abstract void    makeSomethingAvailable() throws IOException;

}
