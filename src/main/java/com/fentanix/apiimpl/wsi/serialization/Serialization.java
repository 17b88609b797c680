package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.wsi.serialization.core.ExceptionSerialization;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the serializations (each both a Serializer and a Deserializer) and the one value scheme they share,
 * driven by the values' Java types. A value is an element whose attribute t gives its kind:
 * <ul>
 * <li>none: null; s String; i Integer; l Long; f Double; b Boolean; d Date; g Id; x byte[] (Base64)</li>
 * <li>c content: an InputStream travelling as an attachment (href); C a ClientInputStream answering a content
 * request: its chunk as an attachment, with esn, cf (continuation), size and child src (its source)</li>
 * <li>e an exception, as an error stack (see ExceptionSerialization)</li>
 * <li>o an object (EngineObjectImpl): sc (superclasses), child ref (its reference), then its properties</li>
 * <li>P properties: a p child per property, n its name, m="1" when modified, holding the value; p a property
 * alone, as such a child</li>
 * <li>L a list (c: its class, when not ArrayList), A an array (c: its component class), S a set
 * (AbstractEngineSet; c: its class, cf: its continuation, child u: the property it pages through): a v child per
 * item</li>
 * <li>k a constant: c its class, the text the name of its static field</li>
 * <li>r any other object of the API (sets, references, filters, actions, requests...): c its class, a child per
 * field, named after it; fields holding a Connection do not travel, the reader's connection takes their place</li>
 * </ul>
 * Class names drop the leading "com.fentanix.".
 */
public abstract class Serialization implements Serializer, Deserializer
{
    private static final String PKG = "com.fentanix.";
    private static final String SCALARS = "silfbdgx";
    private static final Class[] SCALAR_TYPES =
        { String.class, Integer.class, Long.class, Double.class, Boolean.class, Date.class, Id.class, byte[].class };
    private static final Map<Class, Field[]> FIELDS = new ConcurrentHashMap<Class, Field[]>();

    private final Class type;

    /**
     * @param type the class whose fields this serialization writes and reads by default (a request or response)
     */
    protected Serialization(Class type)
    {
        this.type = type;
    }

    /** Writes the fields of the value into the current element. */
    public void serialize(Object value, SerializerContext ctx) throws IOException
    {
        writeFields(ctx, value);
    }

    /** Reads the fields in the current element into a new instance of this serialization's type. */
    public Object deserialize(Object unused, DeserializerContext ctx)
    {
        return readFields(ctx, newInstance(type));
    }

    // ------------------------------------------------------------------------------------
    // Writing

    /** Writes the value as an element with this name. */
    public static void writeValue(SerializerContext ctx, String name, Object v) throws IOException
    {
        ctx.enterElement(name);
        if (v != null)
            writeBody(ctx, v);
        ctx.leaveElement();
    }

    // Writes the attributes and children of a non-null value into the element just entered
    private static void writeBody(SerializerContext ctx, Object v) throws IOException
    {
        for (int i = 0; i < SCALAR_TYPES.length; i++)
        {
            if (SCALAR_TYPES[i].isInstance(v))
            {
                ctx.attribute("t", SCALARS.substring(i, i + 1));
                String s = v instanceof Date ? Util.toDateTimeString((Date)v)
                        : v instanceof byte[] ? Util.toBase64BinaryString((byte[])v) : v.toString();
                ctx.writeContent(SerializerContext.encode(s));
                return;
            }
        }
        if (v instanceof ClientInputStream && !ctx.isRequest())
        {
            ClientInputStream cis = (ClientInputStream)v;
            InputStream is = cis.getContentAsStream();
            ctx.attribute("t", "C");
            ctx.attribute("href", is == null ? null : ctx.registerAttachment(is));
            ctx.attribute("esn", Util.toIntString(cis.getElementSequenceNumber()));
            ctx.attribute("cf", cis.getContinueFrom());
            ctx.attribute("size", Util.toUnsignedLongString(cis.getTotalSize()));
            writeValue(ctx, "src", cis.getSource());
        }
        else if (v instanceof InputStream)
        {
            ctx.attribute("t", "c");
            ctx.attribute("href", ctx.registerAttachment((InputStream)v));
        }
        else if (v instanceof Throwable)
        {
            ctx.attribute("t", "e");
            ExceptionSerialization.INSTANCE.serialize(v, ctx);
        }
        else if (v instanceof EngineObjectImpl)
        {
            EngineObjectImpl eo = (EngineObjectImpl)v;
            ctx.attribute("t", "o");
            ctx.attribute("sc", Util.toStringList(eo.getSuperClasses()));
            writeValue(ctx, "ref", eo.getObjectReference());
            // An object met again inside itself travels as its reference only
            if (ctx.objects.put(eo, eo) == null)
            {
                writeProperties(ctx, eo.getPropertiesImpl());
                ctx.objects.remove(eo);
            }
        }
        else if (v instanceof PropertiesImpl)
        {
            ctx.attribute("t", "P");
            writeProperties(ctx, (PropertiesImpl)v);
        }
        else if (v instanceof PropertyImpl)
        {
            ctx.attribute("t", "p");
            writeProperty(ctx, (PropertyImpl)v);
        }
        else if (v instanceof AbstractEngineSet || v instanceof List || v.getClass().isArray())
        {
            boolean isArray = v.getClass().isArray();
            Class c = isArray ? v.getClass().getComponentType() : v.getClass();
            ctx.attribute("t", v instanceof List ? "L" : isArray ? "A" : "S");
            // A list of the JDK's own (such as Arrays.asList's) travels as a plain list
            ctx.attribute("c", v instanceof List && !c.getName().startsWith(PKG) ? null : name(c));
            Object[] items = isArray ? (Object[])v : v instanceof List ? ((List)v).toArray() : null;
            if (items == null)
            {
                AbstractEngineSet set = (AbstractEngineSet)v;
                Paging pg = set.getPaging();
                items = Util.objects(set);
                ctx.attribute("cf", Util.continuation(set));
                if (pg instanceof PropertySetPaging)
                    writeValue(ctx, "u", ((PropertySetPaging)pg).getUnevaluatedValue());
            }
            for (Object item : items)
                writeValue(ctx, "v", item);
        }
        else
        {
            Field k = constant(v);
            if (k != null)
            {
                ctx.attribute("t", "k");
                ctx.attribute("c", name(k.getDeclaringClass()));
                ctx.writeContent(k.getName());
            }
            else if (v.getClass().getName().startsWith(PKG))
            {
                ctx.attribute("t", "r");
                ctx.attribute("c", name(v.getClass()));
                writeFields(ctx, v);
            }
            else
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_UNSUPPORTED_PROPERTY_TYPE,
                        v.getClass().getName());
        }
    }

    private static void writeProperties(SerializerContext ctx, PropertiesImpl props) throws IOException
    {
        for (Iterator it = props.iterator(); it.hasNext();)
            writeProperty(ctx, (PropertyImpl)it.next());
    }

    // The value as held: an unevaluated one stays so
    private static void writeProperty(SerializerContext ctx, PropertyImpl p) throws IOException
    {
        Object v = p.getInstanceValue();
        ctx.enterElement("p");
        ctx.attribute("n", p.getPropertyName());
        ctx.attribute("m", p.isDirty() ? "1" : null);
        if (v != null)
            writeBody(ctx, v);
        ctx.leaveElement();
    }

    // Writes each field of the object (but those holding a Connection) as a child named after it
    private static void writeFields(SerializerContext ctx, Object o) throws IOException
    {
        try
        {
            for (Field f : fields(o.getClass()))
            {
                Object v = f.get(o);
                if (v != null && !Connection.class.isAssignableFrom(f.getType()))
                    writeValue(ctx, f.getName(), v);
            }
        }
        catch (IllegalAccessException e)
        {
            throw Util.ereOrIoeS(e, new String[] { o.getClass().getName() });
        }
    }

    // ------------------------------------------------------------------------------------
    // Reading

    /** Reads the value whose element is current, to its end. */
    public static Object readValue(DeserializerContext ctx)
    {
        String t = ctx.attr("t");
        if (t == null)
        {
            ctx.skip();
            return null;
        }
        char k = t.charAt(0);
        String c = ctx.attr("c");
        try
        {
            switch (k)
            {
            case 's': return ctx.text();
            case 'i': return Util.parseInteger(ctx.text());
            case 'l': return Util.parseLong(ctx.text());
            case 'f': return Util.parseDouble(ctx.text());
            case 'b': return Util.parseBoolean(ctx.text());
            case 'd': return Util.parseDateTime(ctx.text());
            case 'g': return Util.parseId(ctx.text());
            case 'x': return Util.parseBase64Binary(ctx.text());
            case 'c':
            {
                String href = ctx.attr("href");
                ctx.skip();
                return ctx.getContentInputStream(href);
            }
            case 'C':
            {
                String href = ctx.attr("href");
                Integer esn = Util.parseInteger(ctx.attr("esn"));
                String cf = ctx.attr("cf");
                Long size = Util.parseLong(ctx.attr("size"));
                Object src = null;
                while (ctx.child() != null)
                    src = readValue(ctx);
                InputStream is = href == null ? null : ctx.getContentInputStream(href);
                return new ClientInputStream(ctx.getConnection(), (ObjectReferenceBase)src, esn, cf, is, size);
            }
            case 'e': return ExceptionSerialization.INSTANCE.deserialize(null, ctx);
            case 'o':
            {
                String[] sc = Util.parseStringList(ctx.attr("sc"));
                ObjectReferenceBase ref = null;
                EngineObjectImpl eo = null;
                String n;
                while ((n = ctx.child()) != null)
                {
                    if (n == "ref")
                        ref = (ObjectReferenceBase)readValue(ctx);
                    else
                    {
                        if (eo == null)
                            eo = ObjectFactory.getInstance(ref, sc, ctx.getConnection());
                        readProperty(ctx, eo.getPropertiesImpl());
                    }
                }
                return eo != null ? eo : ObjectFactory.getInstance(ref, sc, ctx.getConnection());
            }
            case 'P':
            case 'p':
            {
                PropertiesImpl props = new PropertiesImpl(ctx.getConnection());
                String n = null;
                while (ctx.child() != null)
                    n = readProperty(ctx, props);
                return k == 'P' ? props : n == null ? null : props.find(n);
            }
            case 'L':
            case 'A':
            case 'S':
            {
                String cf = ctx.attr("cf");
                ArrayList items = new ArrayList();
                Object u = null;
                String n;
                while ((n = ctx.child()) != null)
                {
                    if (n == "u")
                        u = readValue(ctx);
                    else
                        items.add(readValue(ctx));
                }
                if (k == 'A')
                    return items.toArray((Object[])Array.newInstance(cls(c, false), items.size()));
                if (k == 'L')
                    return c == null ? items : newWith(cls(c, false), List.class, items);
                AbstractEngineSet set = (AbstractEngineSet)newWith(cls(c, true), AbstractEngineSet.class, items);
                if (cf != null)
                {
                    // The next pages come through the property (u), if any, with the continuation
                    PropertySetPaging pg = new PropertySetPaging();
                    pg.setConnection(ctx.getConnection());
                    pg.setContinuation(cf);
                    pg.setUnevaluatedValue((UnevaluatedPropertyValue)u);
                    pg.setPageSize(Integer.valueOf(items.size()));
                    set.setPaging(pg);
                }
                return set;
            }
            case 'k': return cls(c, true).getField(ctx.text()).get(null);
            case 'r': return readFields(ctx, newInstance(cls(c, true)));
            default:
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_UNSUPPORTED_PROPERTY_TYPE, t);
            }
        }
        catch (EngineRuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw Util.ereOrIoeD(e, new String[] { c != null ? c : t, ctx.getPath() });
        }
    }

    // Reads a p element into the properties
    private static String readProperty(DeserializerContext ctx, PropertiesImpl props)
    {
        String n = ctx.attr("n");
        boolean modified = "1".equals(ctx.attr("m"));
        props.putValue(n, readValue(ctx));
        props.find(n).setDirty(modified);
        return n;
    }

    // Reads the children of the current element into the fields of the object named after them
    private static Object readFields(DeserializerContext ctx, Object o)
    {
        try
        {
            Field[] fields = fields(o.getClass());
            for (Field f : fields)
            {
                if (Connection.class.isAssignableFrom(f.getType()))
                    f.set(o, ctx.getConnection());
            }
            String n;
            while ((n = ctx.child()) != null)
            {
                Field f = null;
                for (Field g : fields)
                {
                    if (g.getName().equals(n) && f == null)
                        f = g;
                }
                if (f == null)
                    ctx.skip();
                else
                    f.set(o, readValue(ctx));
            }
            return o;
        }
        catch (IllegalAccessException e)
        {
            throw Util.ereOrIoeD(e, new String[] { o.getClass().getName(), ctx.getPath() });
        }
    }

    // ------------------------------------------------------------------------------------
    // Reflection

    private static String name(Class c)
    {
        String n = c.getName();
        return n.startsWith(PKG) ? n.substring(PKG.length()) : n;
    }

    // Only the API's own classes may be built from their fields; lists and arrays may be of java.lang/java.util too
    private static Class cls(String name, boolean apiOnly) throws ClassNotFoundException
    {
        boolean jdk = name.startsWith("java.lang.") || name.startsWith("java.util.");
        if (jdk && apiOnly)
            throw new ClassNotFoundException(name);
        return Class.forName(jdk ? name : PKG + name, true, Serialization.class.getClassLoader());
    }

    // The non-static, non-transient fields of the class and its superclasses
    private static Field[] fields(Class c)
    {
        Field[] fs = FIELDS.get(c);
        if (fs == null)
        {
            ArrayList<Field> l = new ArrayList<Field>();
            for (Class k = c; k != null && k != Object.class; k = k.getSuperclass())
            {
                for (Field f : k.getDeclaredFields())
                {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic())
                    {
                        f.setAccessible(true);
                        l.add(f);
                    }
                }
            }
            fs = l.toArray(new Field[0]);
            FIELDS.put(c, fs);
        }
        return fs;
    }

    // The public static field holding this very value, if any (constants of enum-like classes and enums)
    private static Field constant(Object v)
    {
        try
        {
            for (Field f : v.getClass().getFields())
            {
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) == v)
                    return f;
            }
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
    }

    // A new instance of the class: by its no-argument constructor, or else without running any constructor
    private static Object newInstance(Class c)
    {
        try
        {
            Constructor k;
            try
            {
                k = c.getDeclaredConstructor();
            }
            catch (NoSuchMethodException e)
            {
                Class rf = Class.forName("sun.reflect.ReflectionFactory");
                Object f = rf.getMethod("getReflectionFactory").invoke(null);
                k = (Constructor)rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                        .invoke(f, c, Object.class.getDeclaredConstructor());
            }
            k.setAccessible(true);
            return k.newInstance();
        }
        catch (Exception e)
        {
            throw Util.ereOrIoeD(e, new String[] { c.getName() });
        }
    }

    // A list or set of the class holding the items: by a constructor taking them last (null for any other
    // argument), or else a list filled after construction
    private static Object newWith(Class c, Class expected, ArrayList items) throws Exception
    {
        if (!expected.isAssignableFrom(c))
            throw new ClassCastException(c.getName());
        for (Constructor k : c.getDeclaredConstructors())
        {
            Class[] p = k.getParameterTypes();
            if (p.length > 0 && p[p.length - 1].isAssignableFrom(ArrayList.class))
            {
                Object[] args = new Object[p.length];
                args[p.length - 1] = items;
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        List l = (List)newInstance(c);
        l.addAll(items);
        return l;
    }
}
