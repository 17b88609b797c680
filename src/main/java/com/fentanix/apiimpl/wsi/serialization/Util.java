package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.BinaryListImpl;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ejb.ContentPush;
import com.fentanix.apiimpl.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
    // Singleton
    public static final Util INSTANCE = new Util();

    // ------------------------------------------------------------------------------------
    // Checking token information

    public static final boolean isStartToken(TokenReader.State tokenType)
    {
        return tokenType == TokenReader.State.START_TOKEN;
    }

    public static final boolean isEndToken(TokenReader.State tokenType)
    {
        return tokenType == TokenReader.State.END_TOKEN;
    }

    public static final boolean isContentToken(TokenReader.State tokenType)
    {
        return tokenType == TokenReader.State.CONTENT;
    }

    /**
     * Utility method that returns the known Class of the given instance, or null if the instance is null.  (Either
     * cast or use instanceof and then cast subsequently to get rid of unchecked typing exceptions or warnings.
     * @param obj The object whose class is sought.
     * @return The class of the object, or null if the object was null.
     */
    public static final Class objectClass(Object obj)
    {
        return (obj == null ? null : obj.getClass());
    }

    /**
     * Extracts the prefix of a QName, or returns null if there is no prefix.
     */
    public static final String qnamePrefix(String qname)
    {
        if (qname == null)
            return null;
        
        int colpos = qname.indexOf(':');
        // A leading colon (":abc") also counts as no prefix.
        if (colpos <= 0)
            return null;        // No prefix. There can't be an empty prefix anyways.
        else
            return qname.substring(0, colpos);
    }

    /**
     * Extracts the value of a QName (the part after the prefix), or returns null if the QName is null.
     */
    public static final String qnameValue(String qname)
    {
        if (qname == null)
            return null;
        int colpos = qname.indexOf(':');
        // With no colon, indexOf gives -1 and the whole string is returned, e.g. "abc" stays "abc"
        // and "x:abc" gives "abc".
        return qname.substring(colpos + 1);
    }

    // ------------------------------------------------------------------------------------
    // String processing and conversion utility methods

    public static final String checkNotEmpty(String eltName, String txt)
    {
        // Not trimmed, so whitespace-only text passes.
        if (txt == null || txt.length() == 0)
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_VALUE_EXPECTED, eltName);
        return txt;
    }

    public static final String nullAsEmpty(String txt)
    {
        if (txt == null)
            return "";
        else
            return txt;
    }

    public static final String emptyAsNull(String txt)
    {
        if (txt == null || txt.length() == 0)
            return null;
        else
            return txt;
    }

    public static final String trim(String txt)
    {
        if (txt == null)
            return null;
        else
            return txt.trim();
    }

    public static final Boolean nullAsTrue(Boolean val)
    {
        if (val == null)
            return Boolean.TRUE;
        else
            return val;
    }

    public static final Boolean nullAsFalse(Boolean val)
    {
        if (val == null)
            return Boolean.FALSE;
        else
            return val;
    }

    public static final String toString(Object value, Object defValue)
    {
        Object o = (value == null ? defValue : value);
        // The default is used only when value is null; when both are null the result is null.
        return (o == null ? null : o.toString());
    }

    public static final String toStringList(String value[])
    {
        if (value == null)
            return null;

        if (value.length == 0)
            return "";

        // In theory we could properly scan the string tokens to quote them
        // if they included escapable characters.
        // In practice, Ids and ClassNames cannot include xml escapable
        // characters so we can ignore this for the purpose of Ids and ClassNames
        // and non-quoted strings.
        StringBuffer sbuf = new StringBuffer(32 * value.length);
        // Output is space-separated and readable by parseStringList. An empty array gives "" and
        // parses back to an empty array; null stays null.
        sbuf.append(value[0]);
        for (int idx = 1; idx < value.length; idx++)
        {
            sbuf.append(' ').append(value[idx]);
        }
        return sbuf.toString();
    }

    public static final String toIdString(Id value)
    {
        if (value == null)
            return null;
        return value.toString();
    }

    public static final String toBooleanString(Boolean value)
    {
        if (value == null)
            return null;
        // Writes "1"/"0" rather than "true"/"false"; parseBoolean accepts both forms.
        return (value.booleanValue() ? "1" : "0");
    }

    public static final String toIntString(int value)
    {
        return Integer.toString(value);
    }

    public static final String toIntString(Integer value)
    {
        if (value == null)
            return null;
        return value.toString();
    }

    public static final String toUnsignedLongString(Long value)
    {
        if (value == null)
            return null;
        return value.toString();
    }

    public static final String toUnsignedLongString(int value)
    {
        return Integer.toString(value);
    }

    public static final String toDoubleString(Double value)
    {
        if (value == null)
            return null;
        return value.toString();
    }

    public static final String toBase64BinaryString(byte[] value)
    {
        if (value == null)
            return null;
        else if (value.length == 0)
            return "";
        // Empty input gives "" without calling the encoder.
        return Base64.encode(value);
    }

    // ------------------------------------------------------------------------------------
    // String parsing utility methods. Note: spaces are NOT trimmed from text content
    // within elements, EXCEPT for parsing the non-xsd:string types.

    public static final String[] parseStringList(String txt)
    {
        if (txt == null)
            return null;
        txt = txt.trim();
        if (txt.length() == 0)
            return new String[0];
        // Splits on each single space, so doubled inner spaces give empty tokens: "a  b" becomes
        // {"a", "", "b"}. Elements that contain spaces do not survive a round trip through
        // toStringList.
        return txt.split(" ");
        // Really should:
        // split xml text into tokens the correct way.
        // unescape the strings inside the quotes, if any.
        // convert the char sequences to strings
    }

    public static final Id parseId(String txt)
    {
        if (txt != null)
        {
            // Blank text parses to null, not an error; the same holds for the other parse methods.
            txt = txt.trim();
            if (txt.length() != 0)
            {
                try
                {
                    return new Id(txt);
                }
                catch (Exception e)
                {
                    String[] params = { "Id", txt };
                    throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
                }
            }
        }
        return null;
    }

    public static final Boolean parseBoolean(String txt)
    {
        if (txt != null)
        {
            txt = txt.trim();
            if (txt.length() != 0)
            {
                // Accepts only these exact, case-sensitive forms; "TRUE" or "yes" throws.
                if (txt.equals("0") || txt.equals("false"))
                    return Boolean.FALSE;
                if (txt.equals("1") || txt.equals("true"))
                    return Boolean.TRUE;
                String[] params = { "Boolean", txt };
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
            }
        }
        return null;
    }

    public static final Integer parseInteger(String txt)
    {
        if (txt != null)
        {
            txt = txt.trim();
            if (txt.length() != 0)
            {
                try
                {
                    // Overflowing or non-numeric text ends up as a malformed-value error wrapping
                    // the NumberFormatException.
                    return new Integer(txt);
                }
                catch (Exception e)
                {
                    String[] params = { "Integer", txt };
                    throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
                }
            }
        }
        return null;
    }

    public static final Long parseLong(String txt)
    {
        if (txt != null)
        {
            txt = txt.trim();
            if (txt.length() != 0)
            {
                try
                {
                    return new Long(txt);
                }
                catch (Exception e)
                {
                    String[] params = { "Long", txt };
                    throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
                }
            }
        }
        return null;
    }

    public static final Double parseDouble(String txt)
    {
        if (txt != null)
        {
            txt = txt.trim();
            if (txt.length() != 0)
            {
                try
                {
                    return new Double(txt);
                }
                catch (Exception e)
                {
                    String[] params = { "Double", txt };
                    throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
                }
            }
        }
        return null;
    }

    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
    
    private static final String FORCED_Z_DF_OUTPUT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own formatter instead of
     * sharing one.
     */
    private static final ThreadLocal dfForcedZoutput = new ThreadLocal()
    {
        protected Object initialValue()
        {
            // Locale.US keeps the digits ASCII whatever the default locale is. Output is always
            // GMT with a literal 'Z' and three millisecond digits, e.g.
            // "2001-02-03T04:05:06.007Z".
            SimpleDateFormat sdf = new SimpleDateFormat(FORCED_Z_DF_OUTPUT, Locale.US);
            sdf.setTimeZone(GMT_TIME_ZONE);
            return sdf;
        }
    };

    public static final String toDateTimeString(Date value)
    {
        if (value == null)
            return null;
        return ((DateFormat)dfForcedZoutput.get()).format(value);
    }

    private static final Pattern ISO_DATE_PATTERN =
        Pattern.compile("^([+-]?\\d+)-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(.{1,6})?$");

    public static final Date parseDateTime(String txt)
    {
        if (txt == null)
            return null;
        txt = txt.trim();
        if (txt.length() == 0)
            return null;
        try
        {
            Matcher matcher = ISO_DATE_PATTERN.matcher(txt);
            if (!matcher.matches())
                throw new ParseException(txt, 0);

            // A leading '+' on the year is stripped before parsing.
            String sYear = matcher.group(1);
            // A leading minus stays and is parsed as a negative year.
            int year = Integer.parseInt( sYear.charAt(0) == '+' ? sYear.substring(1) : sYear );
            int month = Integer.parseInt(matcher.group(2));
            int day = Integer.parseInt(matcher.group(3));
            int hour = Integer.parseInt(matcher.group(4));
            int minute = Integer.parseInt(matcher.group(5));
            int second = Integer.parseInt(matcher.group(6));
            String sFraction = matcher.group(7);
            String sTimezone = matcher.group(8);

            // Only approximate upper bounds are checked for hours, minutes, and seconds (leap seconds/changes).
            if (month < 1 || day < 1 || hour < 0 || hour > 24 || minute < 0 || minute > 60 || second < 0 || second > 61)
                throw new ParseException(txt, 0);

            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.clear();    // clear out fields to make sure HOUR_OF_DAY is determined properly
            cal.set(year, month - 1, day, hour, minute, second);    // calendar months are 0 based

            // Set the millisecond in any case (even for a 0 length fraction).
            if ((sFraction != null) && (sFraction.length() > 0))
            {
                double fraction = Double.parseDouble(sFraction);
                // Rounds to the nearest millisecond: ".5" gives 500.5, so 500; ".12345" gives
                // 123.95, so 123. A fraction of .9995 or more gives 1000, which the lenient
                // calendar carries into the next second.
                int millis = (int)((fraction * 1000) + 0.5);
                cal.set(Calendar.MILLISECOND, millis);
            }
            else
            {
                cal.set(Calendar.MILLISECOND, 0);
            }

            // If no time zone was specified, the default is Coordinated Universal Time (aka UTC or Zulu time).
            if ((sTimezone == null) || (sTimezone.trim().length() == 0))
            {
                sTimezone = "Z";
            }
            else
            {
                // Numeric offsets need the GMT prefix to be resolved as a time zone.
                char firstTZchar = sTimezone.charAt(0);
                if ((firstTZchar == '-') || (firstTZchar == '+'))
                {
                    sTimezone = "GMT" + sTimezone;
                }
            }
            // Unrecognised ids fall back to GMT, so "Z", and any other suffix the calendar cannot
            // resolve, ends up as GMT. Numeric offsets such as "+05:30" become "GMT+05:30".
            TimeZone tz = TimeZone.getTimeZone(sTimezone);
            // The zone is set before getTime, so the fields set above are read as local time in
            // this zone.
            cal.setTimeZone(tz);

            return cal.getTime();
        }
        catch (Exception e)
        {
            String[] params = { "DateTime", txt }; // can't localize token names
            throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
        }
    }

    public static final byte[] parseBase64Binary(String txt)
    {
        if (txt == null)
            return null;
        // Not trimmed.

        try
        {
            // Text is passed as is; an empty string goes to the decoder as well.
            return Base64.decode(txt);
        }
        catch (Exception e)
        {
            String[] params = { "Base64-encoded Binary", txt };
            throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_MALFORMED_VALUE, params);
        }
    }

    // ------------------------------------------------------------------------------------
    // Navigational utility methods

    public static final Integer minusOneAsNull(Integer val)
    {
        // -1 is read as "no value", like null.
        if (val == null || val.intValue() == -1)
            return null;
        else
            return val;
    }

    public static final Integer nullAsZero(Integer val)
    {
        // Null becomes 0; any other value, including -1, is returned unchanged.
        return (val == null ? new Integer(0) : val);
    }

    // ------------------------------------------------------------------------------------
    // To get SFW object references for pending collection members

    public static final ObjectReferenceBase reference(EngineObjectImpl pseudo)
    {
        // The object's reference must be an ObjectReferenceBase, or this cast fails.
        return pseudo == null ? null : (ObjectReferenceBase)pseudo.getObjectReference();
    }

    // ------------------------------------------------------------------------------------
    // To set up identity information of SFW objects

    public static final ObjectReference parent(AbstractEngineSet collection)
    {
        Paging paging = (collection == null ? null : collection.getPaging());
        // Only property-set paging carries an unevaluated value with a parent; any other paging,
        // or none, gives null.
        if (paging instanceof PropertySetPaging)
        {
            PropertySetPaging psp = (PropertySetPaging)paging;
            UnevaluatedPropertyValue upv = psp.getUnevaluatedValue();
            return upv == null ? null : upv.getParentReference();
        }

        // Otherwise
        return null;
    }

    // To set up member information of collection objects

    public static final Object[] objects(AbstractEngineSet collection)
    {
        return objects(collection == null ? null : collection.getList());
    }

    public static final Object[] objects(List list)
    {
        return list == null ? null : list.toArray();
    }

    public static final String continuation(AbstractEngineSet set)
    {
        Paging paging = (set == null ? null : set.getPaging());
        return paging == null ? null : paging.getContinuation();
    }

    public static final String terminator(String continuation)
    {
        // A null continuation means no further pages exist.
        return continuation == null ? "EndOfCollection" : "EndOfPage";
    }

    // ------------------------------------------------------------------------------------
    // To set up identity information of SFW objects

    public static final SubSetImpl createIndependentObjectSet(
            Connection conn, List objects, String contin, ObjectReferenceBase unevalParent, String unevalPropName,
            PropertyFilter filter, Integer pageSize)
    {
        // The list must be an ArrayList, or this cast throws ClassCastException.
        SubSetImpl ret = new SubSetImpl(EngineObject.class, (ArrayList)objects);
        // Paging is attached only when a continuation exists. Without one, continuation() returns
        // null for this set and terminator reports "EndOfCollection".
        if (contin != null)
        {
            PropertySetPaging paging = new PropertySetPaging();
            paging.setConnection(conn);
            paging.setContinuation(contin);
            if (unevalParent != null && unevalPropName != null)
            {
                paging.setUnevaluatedValue(new UnevaluatedPropertyValue(unevalParent, unevalPropName));
            }
            paging.setPropertyFilter(filter);
            // If no page size was given, the page size is the size of the collection itself.
            paging.setPageSize(pageSize == null ? new Integer(objects.size()) : pageSize);
            ret.setPaging(paging);
        }
        return ret;
    }

    public static final EngineObjectImpl createEngineObject(
            Connection conn, ObjectReferenceBase unevalObject, ObjectReferenceBase parent,
            String propName, Integer index, String classId, String superClasses[], String objectId, String objectStoreId)
    {
        // A dependent identity supplies its own parent, property name and index; the parent,
        // propName and index arguments are ignored on this path.
        if (unevalObject instanceof DependentIdentity)
        {
            DependentIdentity di = (DependentIdentity)unevalObject;
            return ObjectFactory.getDependentInstance(conn, classId, superClasses, (ObjectReferenceBase)di.getParentReference(),
                    di.getPropertyName(), di.getIndex());
        }

        // Only the parent is replaced; propName and index still come from the arguments.
        if (unevalObject instanceof UnevaluatedPropertyValue)
        {
            // The property already knows its container; use it as the parent.
            parent = (ObjectReferenceBase)((UnevaluatedPropertyValue)unevalObject).getParentReference();
        }
        // isDependentObject includes single-valued dependents
        if (EngineObjectUtil.isDependentObject(classId, superClasses))
        {
            return ObjectFactory.getDependentInstance(conn, classId, superClasses, parent, propName,
                        index == null ? new Integer(0) : index);
        }

        // Otherwise
        if (isRepositoryObject(classId, superClasses, objectStoreId))
        {
            GlobalIdentity enclosingRepository = ObjectFactory.getGlobalReference("ObjectStore", objectStoreId);
            ObjectReferenceBase objRef = ObjectFactory.getRepositoryReference(classId, enclosingRepository, objectId);
            return ObjectFactory.getInstance(objRef, superClasses, conn);
        }

        return ObjectFactory.getInstance(conn, classId, superClasses, objectId, null);
    }

    // Return true if and only if passed-in identifier resolves to being the classId of ClassDescription.
    private static final boolean isClassDescription(String classId)
    {
        // The name match ignores case.
        if ("ClassDescription".equalsIgnoreCase(classId))
            return true;

        // isId is checked first so that class names such as "Document" never reach the Id
        // constructor.
        if (Id.isId(classId) && new Id(classId).equals(GuidConstants.Class_ClassDescription))
            return true;

        // Otherwise:
        return false;
    }

    private static final boolean isRepositoryObject(String classId, String superClasses[], String objectStoreId)
    {
        if (objectStoreId == null)
            return false;

        if (EngineObjectUtil.isRepositoryObject(classId, superClasses))
            return true;

        if (isClassDescription(classId))
            return true;

        // Otherwise
        return false;
    }

    public static final Long size(InputStream is)
    {
        // Null means the total size is unknown, not zero.
        return (is instanceof ClientInputStream) ? ((ClientInputStream)is).getTotalSize() : null;
    }

    // When an xop/mime message is deserialized, some properties containing Binary data may have
    // property values that are of class InputStream.  These streams are gathered into byte arrays;
    // for binary lists, the gathered values are placed in a new BinaryListImpl so it is consistent
    // with all other property values of type BinaryList.
    public static final void resolveXopBinaryProperties(ArrayList listProps) throws Exception
    {
        for (int propIdx = 0; propIdx < listProps.size(); propIdx++)
        {
            PropertyImpl prop = (PropertyImpl)listProps.get(propIdx);
            Object val = prop.getObjectValue();

            if (val instanceof InputStream)
            {
                // The whole stream is read into memory, and the property is changed in place.
                byte[] byteVal = ClientInputStream.gatherStreamToBytes((InputStream)val);
                prop.setObjectValue(byteVal);
            }
            else if (val instanceof BinaryListImpl)
            {
                // Copy each element into a new list and replace in the property
                ArrayList newList = new ArrayList();
                Iterator i = ((List)val).iterator();
                while (i.hasNext())
                {
                    Object bin = i.next();
                    if (bin instanceof InputStream)
                    {
                        byte[] byteVal = ClientInputStream.gatherStreamToBytes((InputStream)bin);
                        newList.add(byteVal);
                    }
                    else
                    {
                        newList.add(bin);
                    }
                }
                // The list is replaced even when it held no streams; non-stream elements are kept
                // in their original order.
                prop.setObjectValue(new BinaryListImpl(newList));
            }
        }
    }

    /**
     * Follows cause hierarchy upwards to find the sought throwable.
     * @param here The throwable to start with
     * @param sought The sought class
     * @return The throwable or cause that contains the sought class, null if this was not found.
     */
    public static final Throwable containsThrowable(Throwable here, Class sought)
    {
        while (here != null)
        {
            // Matches the sought class or any subclass of it.
            if (sought.isAssignableFrom(here.getClass()))
                return here;
            here = here.getCause();
        }
        return null;
    }

    /*
     * Wraps the throwable in an EngineRuntimeException, reporting a network error instead
     * if an IOException is among its causes.
     */

    public static final EngineRuntimeException ereOrIoe_common(Throwable t, ExceptionCode ec, Object params[],
            ExceptionContext ecx, Object ecxparams[])
    {
        // An IOException anywhere in the cause chain takes precedence over the given code; params,
        // ecx and ecxparams are then dropped.
        Throwable ioe = containsThrowable(t, IOException.class);
        if (ioe != null)
        {
            // The message may be null and is passed on as the only context parameter.
            String message = ioe.getMessage();
            return new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_NETWORK_ERROR, null,
                    ExceptionContext.TRANSPORT_WSI_NETWORK_PROBLEMS_DETAILS, new String[]{ message });
        }
        else
        {
            // Returns the exception rather than throwing it; callers must throw it themselves.
            return new EngineRuntimeException(t, ec, params, ecx, ecxparams);
        }
    }

    public static final EngineRuntimeException ereOrIoeS(Throwable t, Object params[])
    {
        return ereOrIoe_common(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, params, null, null);
    }

    public static final EngineRuntimeException ereOrIoeD(Throwable t, Object params[])
    {
        return ereOrIoe_common(t, ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR, params, null, null);
    }

    /**
     * Uploads the given content handles through a ContentPush.
     * @param uploadHandles the list of inputstreams that need to be exported over the wire
     */
    public static final void uploadContent(ArrayList uploadHandles, javax.naming.Context naming, ClientCallContext context)
    {
        // Content is uploaded on a single thread.
        ContentPush cp = new ContentPush(naming, uploadHandles, null, context);
        // Limits the push to one thread.
        cp.setMaxThreads(1);
        cp.uploadContent();
    }

    /**
     * For the xml code here, this is an unexpected EOF.
     */
    public static EngineRuntimeException prematureEOF()
    {
        // Never returns normally; the EngineRuntimeException is thrown here, not returned.
        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_MULTIPART_PROBLEM, null,
                ExceptionContext.TRANSPORT_WSI_UNEXPECTED_EOF, null);
    }

}
