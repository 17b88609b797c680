package com.fentanix.apiimpl.wsi.serialization.core;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.wsi.ExceptionCodeMapper;
import com.fentanix.apiimpl.wsi.serialization.DeserializerContext;
import com.fentanix.apiimpl.wsi.serialization.Serialization;
import com.fentanix.apiimpl.wsi.serialization.SerializerContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An exception as the content of an error stack: ErrorName, then an ErrorRecord with Source (class name),
 * Description (message) and the Diagnostics "exceptionCode" (the code's key) and "stackTrace". It reads back as an
 * EngineRuntimeException with the same code and, when the message is the code's text, the same message.
 */
public class ExceptionSerialization extends Serialization
{
    public static final ExceptionSerialization INSTANCE = new ExceptionSerialization();

    private ExceptionSerialization()
    {
        super(null);
    }

    public void serialize(Object value, SerializerContext ctx) throws IOException
    {
        Throwable t = (Throwable)value;
        ExceptionCode code = t instanceof EngineRuntimeException
                ? ((EngineRuntimeException)t).getExceptionCode() : ExceptionCode.E_SERVER_ERROR;
        ctx.text("ErrorName", ExceptionCodeMapper.toErrorNameString(code, 400));
        ctx.enterElement("ErrorRecord");
        ctx.text("Source", t.getClass().getName());
        ctx.text("Description", t.getLocalizedMessage());
        diagnostic(ctx, "exceptionCode", code.getKey());
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        diagnostic(ctx, "stackTrace", sw.toString());
        ctx.leaveElement();
    }

    private static void diagnostic(SerializerContext ctx, String type, String text) throws IOException
    {
        ctx.enterElement("Diagnostic");
        ctx.attribute("diagnosticType", type);
        ctx.writeContent(SerializerContext.encode(text));
        ctx.leaveElement();
    }

    /** Reads the error stack whose start element is current, to its end. */
    public Object deserialize(Object unused, DeserializerContext ctx)
    {
        String key = null;
        String desc = null;
        String name;
        boolean first = true;
        while ((name = ctx.child()) != null)
        {
            if (name == "ErrorRecord" && first)
            {
                first = false;
                while ((name = ctx.child()) != null)
                {
                    if (name == "Description")
                        desc = ctx.text();
                    else if (name == "Diagnostic" && "exceptionCode".equals(ctx.attr("diagnosticType")))
                        key = ctx.text().trim();
                    else
                        ctx.skip();
                }
            }
            else
                ctx.skip();
        }
        ExceptionCode code = key == null ? null : ExceptionCode.getExceptionCode(key);
        if (code == null)
            code = ExceptionCode.E_SERVER_ERROR;
        if (desc == null || desc.equals(code.toString(null)))
            return new EngineRuntimeException(code);
        // The message is the code's text around its parameters: take them back out of it
        String tpl = code.toString(new Object[] { "\u0001" });
        int at = tpl.indexOf('\u0001');
        String pre = at < 0 ? tpl : tpl.substring(0, at);
        String post = at < 0 ? "" : tpl.substring(at + 1);
        if (at >= 0 && desc.startsWith(pre) && desc.endsWith(post) && desc.length() >= pre.length() + post.length())
            return new EngineRuntimeException(code,
                    new Object[] { desc.substring(pre.length(), desc.length() - post.length()) });
        return new EngineRuntimeException(new Exception(desc), code, null);
    }
}
