package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.util.xml.HREFNotFound;
import com.syrorio.jbroker.web.spi.XMLReader;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an XML document as scraps: start tags (2), end tags (3) and content (4). The whole
 * document is parsed on first use so that SOAP-encoding multi-references can be resolved in
 * place: a start tag with href="#x" is handed out under its own name with the attributes and
 * content of the element whose id is "x". Body entries referenced before they appear
 * (independent elements) are not handed out on their own. For an href that names nothing in
 * the document the start tag is handed out as it is and the read after it throws HREFNotFound.
 * next() throws EOFException past the end of the document, where peek() gives null.
 */
public class XMLReaderImpl implements XMLReader
{
    /**
     * Nothing is read here. The whole input is parsed on the first next() or peek().
     */
    public XMLReaderImpl(Reader in) {
	_in = in;
    }

    public XMLScrap next() throws IOException {
	_current = read();
	return _current;
    }

    /**
     * Content of an empty element is the empty string: asking for content when an end tag is
     * next gives "" and leaves the end tag to be read.
     */
    public XMLScrap next(int type) throws IOException {
	// Scraps of other types are skipped. Past the end, next() throws EOFException, which ends the
	// loop.
	while(true) {
	    XMLScrap xs = peek();
	    if(type == 4 && xs != null && xs.type() == 3) {
		return _current = new Scrap(4, null, null, null, "", null, false);
	    }
	    xs = next();
	    if(xs.type() == type) return xs;
	}
    }

    /**
     * Reading moves frame positions and clears _pending, so both are saved and restored. The
     * frames are copied one by one because pos changes in place. current() is left alone.
     */
    public XMLScrap peek() throws IOException {
	if(_nodes == null) parse();
	ArrayList frames = new ArrayList();
	for(int i = 0; i < _frames.size(); i++) {
	    frames.add(((Frame) _frames.get(i)).copy());
	}
	String pending = _pending;
	try {
	    return read();
	} catch(EOFException e) {
	    return null;
	} finally {
	    _frames = frames;
	    _pending = pending;
	}
    }

    public XMLScrap current() {
	return _current;
    }

    public void setAllowedMixedContent(boolean allow) {
	_mixed = allow;
    }

    public boolean isNamespaceAttributesReporting() {
	return _reportNS;
    }

    public void setNamespaceAttributesReporting(boolean report) {
	_reportNS = report;
    }

    private XMLScrap read() throws IOException {
	if(_nodes == null) parse();
	// Thrown once, by the read right after the start tag with the unresolved href. Reading then
	// goes on with that element's own content.
	if(_pending != null) {
	    String href = _pending;
	    _pending = null;
	    throw new HREFNotFound(href);
	}
	while(!_frames.isEmpty()) {
	    Frame f = (Frame) _frames.get(_frames.size() - 1);
	    // A frame past its last node is done, and reading continues in the enclosing one.
	    if(f.pos > f.last) {
		_frames.remove(_frames.size() - 1);
		continue;
	    }
	    int i = f.pos++;
	    Node n = (Node) _nodes.get(i);
	    if(n.type == 4) {
		// Whitespace-only runs are dropped unless mixed content is allowed.
		if(!_mixed && n.content.trim().length() == 0) continue;
		return new Scrap(4, null, null, null, n.content, null, false);
	    }
	    if(n.type == 3) {
		// the end of a resolved reference carries the referring element's name
		Node named = (i == f.last && f.ref != null) ? f.ref : n;
		return new Scrap(3, named.uri, named.local, named.qname, null, null, false);
	    }
	    // An independent element is skipped whole, from its start node through its end node.
	    if(n.hidden) {
		f.pos = n.end + 1;
		continue;
	    }
	    // Only "#id" hrefs resolve. A plain element gets here with a null href, and so sets a null
	    // _pending.
	    Node target = (n.href != null && n.href.startsWith("#")) ?
		(Node) _ids.get(n.href.substring(1)) : null;
	    if(target == null) {
		_pending = n.href;
		return new Scrap(2, n.uri, n.local, n.qname, null, n, _reportNS);
	    }
	    // A reference to an element already being read through an enclosing reference would never
	    // end. E.g. for <a id="x"><b href="#x"/></a>, b expands a once, and the b inside that
	    // expansion throws.
	    for(int j = 0; j < _frames.size(); j++) {
		if(((Frame) _frames.get(j)).target == target) {
		    throw new IOException("circular reference " + n.href);
		}
	    }
	    // The referring element's own children and end tag are skipped. The new frame reads the
	    // target's children and ends on the target's end node, which read() hands out under the
	    // referring name.
	    f.pos = n.end + 1;
	    _frames.add(new Frame(target.index + 1, target.end, n, target));
	    return new Scrap(2, n.uri, n.local, n.qname, null, target, _reportNS);
	}
	throw new EOFException("end of XML document");
    }

    /**
     * Builds a flat list: each start node, then its content and child nodes, then its end node.
     * Node.end is the index of that end node.
     */
    private void parse() throws IOException {
	ArrayList nodes = new ArrayList();
	HashMap ids = new HashMap();
	HashSet refs = new HashSet();
	ArrayList open = new ArrayList();
	try {
	    XMLStreamReader r = _factory.createXMLStreamReader(_in);
	    while(r.hasNext()) {
		switch(r.next()) {
		case XMLStreamConstants.START_ELEMENT:
		    Node parent = open.isEmpty() ? null :
			(Node) open.get(open.size() - 1);
		    Node n = new Node(2, r.getNamespaceURI(), r.getLocalName(),
				      qname(r.getPrefix(), r.getLocalName()));
		    // An element shares its parent's prefix map until it declares namespaces. Then the map
		    // is copied, so the declarations do not reach the parent or siblings.
		    n.scope = parent == null ? new HashMap() : parent.scope;
		    int nc = r.getNamespaceCount();
		    if(nc > 0) {
			n.scope = new HashMap(n.scope);
			n.nsPrefix = new String[nc];
			n.nsURI = new String[nc];
			for(int i = 0; i < nc; i++) {
			    String p = r.getNamespacePrefix(i);
			    n.nsPrefix[i] = p == null ? "" : p;
			    n.nsURI[i] = r.getNamespaceURI(i) == null ? "" : r.getNamespaceURI(i);
			    n.scope.put(n.nsPrefix[i], n.nsURI[i]);
			}
		    }
		    int ac = r.getAttributeCount();
		    n.aURI = new String[ac];
		    n.aLocal = new String[ac];
		    n.aQName = new String[ac];
		    n.aValue = new String[ac];
		    for(int i = 0; i < ac; i++) {
			String u = r.getAttributeNamespace(i);
			n.aURI[i] = u == null ? "" : u;
			n.aLocal[i] = r.getAttributeLocalName(i);
			n.aQName[i] = qname(r.getAttributePrefix(i), n.aLocal[i]);
			n.aValue[i] = r.getAttributeValue(i);
			// Only unqualified id and href attributes take part in reference resolution.
			if(n.aURI[i].length() != 0) continue;
			if(n.aLocal[i].equals("id")) n.id = n.aValue[i];
			if(n.aLocal[i].equals("href")) n.href = n.aValue[i];
		    }
		    // For a duplicated id, the first element wins.
		    if(n.id != null && !ids.containsKey(n.id)) ids.put(n.id, n);
		    if(n.href != null && n.href.startsWith("#")) refs.add(n.href.substring(1));
		    // a Body entry referenced before it appears is an independent element
		    if(open.size() == 2 && n.id != null && refs.contains(n.id)) {
			// open.size() == 2 means the parent is a child of the root. Only an href read earlier
			// hides the element, and only under Envelope/Body in one namespace.
			Node env = (Node) open.get(0);
			n.hidden = env.local.equals("Envelope") && parent.local.equals("Body")
			    && env.uri != null && env.uri.equals(parent.uri);
		    }
		    n.index = nodes.size();
		    nodes.add(n);
		    open.add(n);
		    break;
		case XMLStreamConstants.END_ELEMENT:
		    Node s = (Node) open.remove(open.size() - 1);
		    // end is the index the end node is about to get.
		    s.end = nodes.size();
		    nodes.add(new Node(3, s.uri, s.local, s.qname));
		    break;
		case XMLStreamConstants.CHARACTERS:
		case XMLStreamConstants.CDATA:
		case XMLStreamConstants.SPACE:
		    // Text outside the root element is ignored. Adjacent text events join into one content
		    // node.
		    if(open.isEmpty()) break;
		    Node last = (Node) nodes.get(nodes.size() - 1);
		    if(last.type == 4) {
			last.content = last.content + r.getText();
		    } else {
			Node t = new Node(4, null, null, null);
			t.content = r.getText();
			nodes.add(t);
		    }
		    break;
		}
	    }
	    r.close();
	} catch(XMLStreamException e) {
	    // Parser errors reach callers as IOException.
	    throw new IOException(e.getMessage(), e);
	}
	_nodes = nodes;
	_ids = ids;
	_frames = new ArrayList();
	// The root frame spans every node and has no referring element.
	_frames.add(new Frame(0, nodes.size() - 1, null, null));
    }

    private static String qname(String prefix, String local) {
	return (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local;
    }

    /** An element start, end or a run of character content of the parsed document. */
    private static class Node {
	Node(int type, String uri, String local, String qname) {
	    this.type = type;
	    // An empty namespace is stored as null, which the Envelope/Body check relies on.
	    this.uri = (uri == null || uri.length() == 0) ? null : uri;
	    this.local = local;
	    this.qname = qname;
	}

	final int type;
	final String uri, local, qname;
	String content;
	String[] aURI, aLocal, aQName, aValue;
	String[] nsPrefix, nsURI;
	Map scope;
	String id, href;
	int index, end;
	boolean hidden;
    }

    /** A range of nodes being read; for a resolved reference, the referring and the referenced. */
    private static class Frame {
	Frame(int pos, int last, Node ref, Node target) {
	    this.pos = pos; this.last = last; this.ref = ref; this.target = target;
	}

	Frame copy() {
	    return new Frame(pos, last, ref, target);
	}

	int pos;
	final int last;
	final Node ref, target;
    }

    /**
     * A scrap handed out. The attributes of a start tag are those of the node it is given (with
     * its namespace declarations first when they are reported).
     */
    private static class Scrap implements XMLScrap {
	Scrap(int type, String uri, String local, String qname, String content,
	      Node attrs, boolean reportNS) {
	    _type = type; _uri = uri; _local = local; _qname = qname; _content = content;
	    _attrs = attrs;
	    // Namespace declarations count only when reporting is on, and they come before the
	    // attributes.
	    _ns = (reportNS && attrs != null && attrs.nsPrefix != null) ? attrs.nsPrefix.length : 0;
	}

	public int type() { return _type; }
	public String getURI() { return _uri; }
	public String getLocalName() { return _local; }
	public String getQName() { return _qname; }
	public String getContent() { return _content; }

	public String getNamespaceURI(String prefix) {
	    if(_attrs == null) return null;
	    // For a resolved reference, this is the scope of the referenced element.
	    return (String) _attrs.scope.get(prefix == null ? "" : prefix);
	}

	public int getLength() {
	    return _attrs == null ? 0 : _ns + _attrs.aValue.length;
	}

	public String getURI(int i) {
	    if(i < 0 || i >= getLength()) return null;
	    return i < _ns ? XMLNS_URI : _attrs.aURI[i - _ns];
	}

	public String getLocalName(int i) {
	    if(i < 0 || i >= getLength()) return null;
	    if(i < _ns) return _attrs.nsPrefix[i].length() == 0 ? "xmlns" : _attrs.nsPrefix[i];
	    return _attrs.aLocal[i - _ns];
	}

	public String getQName(int i) {
	    if(i < 0 || i >= getLength()) return null;
	    if(i < _ns) return qname("xmlns", _attrs.nsPrefix[i]);
	    return _attrs.aQName[i - _ns];
	}

	public String getType(int i) {
	    return (i < 0 || i >= getLength()) ? null : "CDATA";
	}

	public String getValue(int i) {
	    if(i < 0 || i >= getLength()) return null;
	    return i < _ns ? _attrs.nsURI[i] : _attrs.aValue[i - _ns];
	}

	public int getIndex(String uri, String localName) {
	    if(uri == null) uri = "";
	    for(int i = 0; i < getLength(); i++) {
		// A null uri matches unqualified attributes. Declarations match only the xmlns namespace
		// URI.
		if(uri.equals(getURI(i)) && getLocalName(i).equals(localName)) return i;
	    }
	    return -1;
	}

	public int getIndex(String qName) {
	    for(int i = 0; i < getLength(); i++) {
		if(getQName(i).equals(qName)) return i;
	    }
	    return -1;
	}

	public String getType(String uri, String localName) {
	    return getType(getIndex(uri, localName));
	}

	public String getType(String qName) {
	    return getType(getIndex(qName));
	}

	public String getValue(String uri, String localName) {
	    return getValue(getIndex(uri, localName));
	}

	public String getValue(String qName) {
	    return getValue(getIndex(qName));
	}

	public String toString() {
	    switch(_type) {
	    case 2: return "<" + _qname + ">";
	    case 3: return "</" + _qname + ">";
	    default: return _content;
	    }
	}

	private final int _type;
	private final String _uri, _local, _qname, _content;
	private final Node _attrs;
	private final int _ns;
    }

    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    private static final XMLInputFactory _factory = XMLInputFactory.newDefaultFactory();
    static {
	// Adjacent text is coalesced into one event. DTDs and external entities are turned off.
	_factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
	_factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
	_factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	_factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private final Reader _in;
    private ArrayList _nodes;
    private HashMap _ids;
    private ArrayList _frames;
    private String _pending;
    private XMLScrap _current;
    private boolean _mixed;
    private boolean _reportNS;
}
