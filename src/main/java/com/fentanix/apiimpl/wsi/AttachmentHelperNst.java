package com.fentanix.apiimpl.wsi;

import com.fentanix.apiimpl.transport.TransportLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** 
	Supports service requests sent as HTTP requests with attachments, and responses returned as HTTP responses with attachments.
	This helper manages content of an attachment such that content of even very large attachments doesn't have to be fully realized in memory. 
 */
 
public final class AttachmentHelperNst 
{
    private static final TransportLogger logger = TransportLogger.getLogger(AttachmentHelperNst.class, SubSystem.WSI);

	AttachmentHelperNst() {}


    private List attachmentsToBeWritten = null; 
	/** @return CID for attachment. clients add this to the inline SOAP body by an href="cid:...." attribute. */
    final String registerAttachment( int attachmentBindingType, InputStream stream )
    {
		// Attachments are numbered from 1 in registration order. spillAndClearAttachments
		// recomputes the same numbers, so the cid returned here matches the id written later.
		if ( attachmentsToBeWritten == null ) attachmentsToBeWritten = new ArrayList();
		attachmentsToBeWritten.add( stream );
    	final String cid = computeContentId( attachmentsToBeWritten.size(), attachmentBindingType );
        return "cid:" + cid;
    }
    
/** content ids combine the attachment number, offset by the attachments already written,
	with a random and time based piece, so that ids from different contexts don't collide.
	*/
private long attachmentNumberBase = 0;
// only used to compute attachmentNumberBase for a succeeding computeContentId...
private long attachmentNumberHighWater = 0;
final String computeContentId(  int n, int attachmentBindingType )
{
	// Numbers continue across batches. After a batch numbered 1 to 3 the base becomes 4, so the
	// next batch starts at v5.
	final long thisN = n + attachmentNumberBase;
	attachmentNumberHighWater = Math.max( attachmentNumberHighWater, thisN );
	final String thisNuniquePiece = "v" + thisN + "-" + getUniquePiece();
	final String computedContentId = (attachmentBindingType == 1)
		? thisNuniquePiece
		: thisNuniquePiece + "@mtom.vendor.example"; // for MTOM
    if (logger.isDetailTraceEnabled())
		logger.traceDetail( "Attachment " + n +  " content ID: " + computedContentId  );
    return computedContentId;
}
// for explanation, see AttachmentHelperNst.computeContentId() comments
private final Random RNG = new Random();
private String uniquePiece = null;
/**
 * Computed once per helper and reused, so every content id from this helper carries the same
 * random and time piece.
 */
final String getUniquePiece()
{
	if (uniquePiece == null)
	{
		final String randPiece = Long.toHexString( RNG.nextLong() );
		// System.currentTimeMillis() may not be Unique, but it should help reduce the chances of collisions.
		final String timePiece = Long.toHexString( System.currentTimeMillis() );
		uniquePiece = randPiece + "-" + timePiece;
		if (logger.isDetailTraceEnabled())
			logger.traceDetail( "unique piece: " + uniquePiece );
	}
	return uniquePiece;
}

	/** @return are there any things in our stash?  */
    final boolean thereAreAttachments()
	{
		if (attachmentsToBeWritten == null)
		{
			return false;
		}
		else
		if (attachmentsToBeWritten.size() == 0)
		{
			return false;
		}
		else
			return true;
	}

    final List getRegisteredAttachments() { return attachmentsToBeWritten; }
    final void clearRegisteredAttachments() 
	{
		// numbering continues past the highest number used so far
		attachmentNumberBase      = attachmentNumberHighWater + 1;
		attachmentsToBeWritten = null;
	}
    
    private byte[] bufferForCopyingAttachmentContent = null;
    /** writes every registered attachment to the multipart stream, then clears the registry.
     * @param moStr
     * @throws IOException
     */
    void  spillAndClearAttachments( MultipartOutputStream moStr, int attachmentBindingType )
        throws IOException
    {    
        if ( ! thereAreAttachments() ) return;
		int attachmentNumber = 0;
        
        // write each attachment
        for ( Iterator it = getRegisteredAttachments().iterator(); it.hasNext(); )
		{
		    attachmentNumber++;

            // This must use the same binding type as registerAttachment; a different type changes
            // the suffix, so the ids no longer match the returned cids.
            String contentIdN = computeContentId( attachmentNumber, attachmentBindingType );
			
			moStr.startAttachment( contentIdN );
		    InputStream thisAttachmentIStr = (InputStream) it.next();

            // copy the attachment content
            if ( bufferForCopyingAttachmentContent == null ) bufferForCopyingAttachmentContent = new byte[2000];
            int n, nTotal = 0;
            // Stops at the first read that returns 0 or -1. The 2000-byte buffer is reused across
            // attachments and calls.
            while ( ( n = thisAttachmentIStr.read( bufferForCopyingAttachmentContent )) > 0 )
            {
                moStr.write( bufferForCopyingAttachmentContent, 0 , n );
                nTotal += n;
            }
            thisAttachmentIStr.close(); // make sure.
			if (logger.isDetailTraceEnabled())
				logger.traceDetail( nTotal + " bytes written for attachment " + attachmentNumber );
            // Passes whether another attachment follows this one.
            moStr.endAttachment( it.hasNext() );
		}
        
		// Runs only after every id in this batch has been computed, because it moves the numbering
		// base.
		clearRegisteredAttachments(); 
	}
}
