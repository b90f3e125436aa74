/*
 * Mutable bean implementing IDocument, used both to build entries before they are added and to
 * carry search results back out. Results are built from a Lucene Document by copying each stored
 * field by its name, with the two id lists read in full. Entries to be added start empty and are
 * filled through the setters.
 */
package quararix.index;

import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;

public class IndexDocument implements IDocument {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private String path;
	private String content;
	private String flag;
	private String lastModified;
	private String extended;
	private List<String> refid;
	private List<String> affid;
	/**
	 * Set only by the Document constructor; the no-argument constructor leaves it at 0, and no
	 * setter exists.
	 */
	private int docOrder;

	/**
	 * Empty entry for callers to fill through the setters, as the tests and the example do before
	 * adding.
	 */
	public IndexDocument() {
	}

	/**
	 * A field the hit does not hold comes back as null from Document.get, so the matching property
	 * stays null; docOrder comes from the caller, not from a stored field.
	 */
	public IndexDocument(Document doc, int docOrder) {
		id = doc.get("id");
		name = doc.get("name");
		alias = doc.get("alias");
		desc = doc.get("desc");
		type = doc.get("type");
		path = doc.get("path");
		content = doc.get("content");
		flag = doc.get("flag");
		lastModified = doc.get("lastModified");
		extended = doc.get("extended");
		// refid and affid can hold several values, so all of them are read, whereas get would
		// return only the first.
		refid = toList(doc.getValues("refid"));
		affid = toList(doc.getValues("affid"));
		this.docOrder = docOrder;
	}

	private static List<String> toList(String[] values) {
		// Null stays null rather than becoming an empty list; the list is fixed-size and backed by
		// the array, so add or remove on it throws.
		return values == null ? null : Arrays.asList(values);
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	@Override
	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	@Override
	public List<String> getRefid() {
		return refid;
	}

	/**
	 * Keeps the caller's list itself, so later changes to it show through.
	 */
	public void setRefid(List<String> refid) {
		this.refid = refid;
	}

	@Override
	public List<String> getAffid() {
		return affid;
	}

	public void setAffid(List<String> affid) {
		this.affid = affid;
	}

	@Override
	public int getDocOrder() {
		return docOrder;
	}
}
