/*
 * Stand-in device: a UPnP MediaServer (not part of the app) on this machine's loopback. Its
 * ContentDirectory holds the containers and items the run adds (parentID names the parent; "0"
 * is the root) and answers Browse (metadata or direct children, paged) and Search (criteria of
 * "property derivedfrom|contains|=|exists value" terms joined by "and", over the subtree of the
 * container); its ConnectionManager offers http-get audio.
 */
package upnpdevices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class MediaServerStandIn extends AbstractContentDirectoryService {
    private static final Pattern TERM = Pattern.compile("\\s*(\\S+)\\s+(derivedfrom|contains|=|exists)\\s+(\"[^\"]*\"|\\S+)\\s*(and|$)");

    private final Map<String, DIDLObject> objects = new LinkedHashMap<>();

    public MediaServerStandIn() {
        // The first list is the search capabilities and the empty second one the sort
        // capabilities. Browse and search ignore both filter and sort order and always return
        // every property, in insertion order.
        super(java.util.Arrays.asList("dc:title", "upnp:class", "@refID"), new ArrayList<String>());
        Container root = new Container();
        root.setId("0");
        root.setParentID("-1");
        root.setTitle("Root");
        root.setClazz(new DIDLObject.Class("object.container"));
        objects.put("0", root);
    }

    /** Adds a container or an item under its parentID. */
    public synchronized MediaServerStandIn add(DIDLObject object) {
        objects.put(object.getId(), object);
        DIDLObject parent = objects.get(object.getParentID());
        if (parent instanceof Container) {
            ((Container) parent).setChildCount(children(parent.getId()).size());
        }
        return this;
    }

    private List<DIDLObject> children(String id) {
        List<DIDLObject> found = new ArrayList<>();
        for (DIDLObject o : objects.values()) {
            if (id.equals(o.getParentID())) {
                found.add(o);
            }
        }
        return found;
    }

    @Override
    public synchronized BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                            long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        DIDLObject object = objects.get(objectID);
        if (object == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        List<DIDLObject> found = new ArrayList<>();
        if (browseFlag == BrowseFlag.METADATA) {
            found.add(object);
        } else {
            found.addAll(children(objectID));
        }
        return result(found, firstResult, maxResults);
    }

    @Override
    public synchronized BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
                                            long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        if (!objects.containsKey(containerId)) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        List<DIDLObject> found = new ArrayList<>();
        collect(containerId, searchCriteria.trim(), found);
        return result(found, firstResult, maxResults);
    }

    private void collect(String id, String criteria, List<DIDLObject> found) throws ContentDirectoryException {
        for (DIDLObject o : children(id)) {
            if (criteria.equals("*") || matches(o, criteria)) {
                found.add(o);
            }
            collect(o.getId(), criteria, found);
        }
    }

    private static boolean matches(DIDLObject o, String criteria) throws ContentDirectoryException {
        Matcher m = TERM.matcher(criteria);
        int at = 0;
        while (at < criteria.length()) {
            // Terms must follow one another from the start of the criteria. Anything outside this
            // "and"-joined grammar, such as "or", parentheses or escaped quotes, ends in
            // CANNOT_PROCESS.
            if (!m.find(at) || m.start() != at) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "Unsupported search criteria: " + criteria);
            }
            String property = m.group(1), op = m.group(2), value = m.group(3).replace("\"", "");
            String actual = property.equals("upnp:class") ? o.getClazz().getValue()
                    : property.equals("dc:title") ? o.getTitle()
                    : property.equals("@refID") ? (o instanceof Item ? ((Item) o).getRefID() : null) : null;
            boolean match;
            if (op.equals("exists")) {
                match = (actual != null) == Boolean.parseBoolean(value);
            } else if (actual == null) {
                match = false;
            } else if (op.equals("derivedfrom")) {
                // derivedfrom is a plain case-sensitive prefix test rather than true class
                // derivation, so object.itemX passes derivedfrom object.item. The = test is also
                // case-sensitive; only contains ignores case.
                match = actual.startsWith(value);
            } else if (op.equals("contains")) {
                match = actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            } else {
                match = actual.equals(value);
            }
            if (!match) {
                return false;
            }
            at = m.end();
        }
        return true;
    }

    private static BrowseResult result(List<DIDLObject> found, long first, long max) throws ContentDirectoryException {
        DIDLContent didl = new DIDLContent();
        int end = (int) (max == 0 ? found.size() : Math.min(found.size(), first + max));
        for (int i = (int) first; i < end; i++) {
            DIDLObject o = found.get(i);
            if (o instanceof Container) {
                didl.addContainer((Container) o);
            } else {
                didl.addItem((Item) o);
            }
        }
        try {
            return new BrowseResult(new DIDLParser().generate(didl), Math.max(0, end - first), found.size());
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /** Announces this directory as the device of the given name and UDN, with a ConnectionManager. */
    public LoopbackDeviceHost start(String name, String udn) throws Exception {
        LocalService<MediaServerStandIn> directory = LoopbackDeviceHost.service(MediaServerStandIn.class, this);
        LocalService<ConnectionManagerService> connections = LoopbackDeviceHost.service(ConnectionManagerService.class,
                new ConnectionManagerService(new ProtocolInfos("http-get:*:audio/mpeg:*,http-get:*:audio/x-wav:*"), null));
        return new LoopbackDeviceHost(new LocalDevice(new DeviceIdentity(new UDN(udn)),
                new UDADeviceType("MediaServer", 1), new DeviceDetails(name), new LocalService[]{directory, connections}));
    }
}
