/*
 * Parses DIDL-Lite XML with StorageDidlParser in up to five attempts, rewriting the text between
 * attempts. If a parse fails with an undefined-prefix message, repairUndefinedPrefix declares that
 * prefix on the root element and the text is parsed again. If a parse succeeds but finds nothing
 * and retries is positive, wrapDidlLite re-wraps the content with standard namespace declarations.
 * When no attempt succeeds, the first exception is rethrown unchecked through sneakyThrow.
 */
package com.fenvivan.dockandshare.upnp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;

public class DidlContentParser {
    public static DIDLContent parseWithRetry(String content, Long retries) {
        try {
            Exception first = null;
            // One parser instance is reused for every attempt.
            DIDLParser parser = new StorageDidlParser();
            for (int i = 0; i < 5; i++) {
                try {
                    DIDLContent didl = parser.parse(content);
                    // An empty result is re-wrapped with the standard namespaces and parsed again.
                    // This happens only when retries is positive and a DIDL-Lite element is found,
                    // and not on the last attempt, which returns the empty result.
                    if (didl.getCount() == 0 && retries > 0 && i < 4) {
                        String wrapped = wrapDidlLite(content);
                        if (wrapped != null) {
                            content = wrapped;
                            continue;
                        }
                    }
                    return didl;
                } catch (Exception ex) {
                    if (first == null) {
                        first = ex;
                    }
                    if (i > 4) {
                        break;
                    }
                    // The repaired text becomes the input of the next attempt; a null result means
                    // no repair applies and ends the loop.
                    content = repairUndefinedPrefix(content, ex);
                    if (content == null) {
                        break;
                    }
                }
            }
            // The exception reported is the first one, not the one from the last repaired text.
            throw first;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    private static String wrapDidlLite(String content) {
        // The greedy DOTALL group spans from the end of the first opening tag to the last closing
        // tag, across lines. The original root attributes are dropped: for example, <DIDL-Lite
        // a="x"><item/></DIDL-Lite> becomes a root with the four declarations below around
        // <item/>.
        Matcher matcher = Pattern.compile("<DIDL-Lite[^>]*>(.*)</DIDL-Lite>", Pattern.DOTALL).matcher(content);
        if (!matcher.find() || matcher.groupCount() != 1) {
            return null;
        }
        String items = matcher.group(1);
        return   // Re-wrap the inner content with the standard namespace declarations
                "<DIDL-Lite " +
                        "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                        "xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\" " +
                        ">"
                        + items +
                        "</DIDL-Lite>";
    }

    private static String repairUndefinedPrefix(String content, Exception error) {
        String msg = error.getMessage();
        if (msg == null) {
            return null;
        }
        // For a message "Undefined Prefix: pv", the prefix is "pv", because the match stops at the
        // first space.
        Matcher matcher = Pattern.compile("Undefined Prefix: ([^ ]*)").matcher(msg);
        if (!matcher.find() || matcher.groupCount() != 1) {
            return null;
        }
        String prefix = matcher.group(1);
        matcher = Pattern.compile("<DIDL-Lite([^>]*)").matcher(content);

        if (!matcher.find() || matcher.groupCount() != 1) {
            return null;
        }
        String tagEnd = matcher.group(1);

        // Inner content between the DIDL-Lite tags
        matcher = Pattern.compile("<DIDL-Lite[^>]*>(.*)</DIDL-Lite>", Pattern.DOTALL).matcher(content);
        if (!matcher.find() || matcher.groupCount() != 1) {
            return null;
        }
        String items = matcher.group(1);

        // The root keeps its original attributes after the new declaration: <DIDL-Lite xmlns="a">
        // with prefix pv becomes <DIDL-Lite xmlns:pv="urn:schemas-dlna-org:device-1-0" xmlns="a">.
        return "<DIDL-Lite " +
                String.format("xmlns:%s=\"urn:schemas-dlna-org:device-1-0\"", prefix)
                + tagEnd +
                ">"
                + items +
                "</DIDL-Lite>";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves unchanged; the RuntimeException return type
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
