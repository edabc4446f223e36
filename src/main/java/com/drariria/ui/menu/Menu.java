/*
 * Menu tree node that keeps its children as a singly linked chain through next, headed by
 * firstChild and kept in ascending sequence order by addChild. hang links a node under a parent
 * and removeChild unlinks it. The two destroy methods tear down a whole subtree; one of them also
 * removes each node's id from a cache. toJson builds a JSON view once and stores it in json, which
 * is reused until setJson replaces it.
 */
package com.drariria.ui.menu;

import com.drariria.i18n.Local;
import com.drariria.util.OneWayChain;
import com.drariria.util.OneWayIterator;
import com.drariria.util.json.JSONPart;
import com.evdedex.cache.Cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 菜单类
 */
public class Menu implements OneWayChain, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Next sibling under the same parent; null at the end of the chain.
	 */
	protected Menu next = null;
	protected Menu parent;
	/**
	 * Head of the child chain; null when the menu has no children.
	 */
	protected Menu firstChild = null;
	protected String id, path, ngPath, url, title;
	protected int sequence;
	protected String entryDate, linkedObjectId, createUser;
	protected String iconUrl;
	/**
	 * Stays "0" when the constructor gets an empty portalId.
	 */
	protected String portalId = "0";
	protected boolean iframe;
	/**
	 * Cached result of toJson. The setters do not clear it.
	 */
	protected JSONPart json = null;

	public Menu(String id, String path, String title, int sequence, String entryDate,
			String linkedObjectId, String createUser, String iconUrl, String portalId, boolean iframe, String ngPath, String url) {
		this.id = id;
		this.path = path;
		this.title = title;
		this.sequence = sequence;
		this.entryDate = entryDate;
		this.linkedObjectId = linkedObjectId;
		this.createUser = createUser;
		this.iconUrl = iconUrl;
		if (!portalId.equals("")) {
			this.portalId = portalId;
		}
		this.iframe = iframe;
		this.ngPath = ngPath;
		this.url = url;
	}

	@Override
	public Menu next() {
		return next;
	}

	public Iterable<Menu> getChilds() {
		return new OneWayIterator<Menu>(firstChild);
	}

	/**
	 * Sets the back link and inserts the node into the parent's chain in sequence order. It does
	 * not remove the node from a previous parent's chain.
	 */
	public void hang(Menu parent) {
		this.parent = parent;
		parent.addChild(this);
	}

	public void setJson(JSONPart json) {
		this.json = json;
	}

	/**
	 * Inserts after every child with an equal or lower sequence, so equal sequences keep insertion
	 * order. With children 1, 3, 5, a new 3 goes between the old 3 and the 5, and a new 0 becomes
	 * the head. When appended at the end, the child keeps its own next link, so it must arrive
	 * with next null.
	 */
	public void addChild(Menu child) {
		if (firstChild == null) {
			firstChild = child;
		} else {
			if (child.getSequence() >= firstChild.getSequence()) {
				Menu cur, old = firstChild;
				int seq = child.getSequence();
				while (true) {
					cur = old.next();
					if (cur == null) {
						old.next = child;
						break;
					}
					if (cur.getSequence() > seq) {
						old.next = child;
						child.next = cur;
						break;
					}
					old = cur;
				}
			} else {
				child.next = firstChild;
				firstChild = child;
			}
		}
	}

	public void removeChild(Menu child) {
		if (firstChild != null) {
			if (firstChild == child) {
				// The removed head has its next link cleared, like a removed middle node.
				firstChild = firstChild.next();
				child.next = null;
			} else {
				// Walks with old one step behind cur until the child is found. A child not in the
				// chain leaves the chain unchanged.
				Menu cur, old = firstChild;
				while ((cur = old.next()) != null) {
					if (cur == child) {
						old.next = cur.next;// 重组链
						cur.next = null;
						break;
					}
					old = old.next();
				}
			}
		}
	}

	/**
	 * Removes this id from the cache, recurses into each child, then clears every link so nothing
	 * in the subtree stays reachable from this node.
	 */
	public void destroy(Cache<String, Menu> cache) {
		cache.removeElement(id);
		if (hasChild()) {
			for (Menu d : getChilds()) {
				d.destroy(cache);
			}
			this.firstChild = null;
		}
		this.next = null;
		this.parent = null;
	}

	/**
	 * Same teardown as the cache version, without touching any cache.
	 */
	public void destroy() {
		if (hasChild()) {
			for (Menu d : getChilds()) {
				d.destroy();
			}
			this.firstChild = null;
		}
		this.next = null;
		this.parent = null;
	}

	public boolean hasChild() {
		if (firstChild != null)
			return true;
		return false;
	}

	public String getCreatorId() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(String entryDate) {
		this.entryDate = entryDate;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isIframe() {
		return iframe;
	}

	public void setIframe(boolean iframe) {
		this.iframe = iframe;
	}

	public String getLinkedObjectId() {
		return linkedObjectId;
	}

	public void setLinkedObjectId(String linkedObjectId) {
		this.linkedObjectId = linkedObjectId;
	}

	public Menu getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String pathUrl) {
		this.path = pathUrl;
	}

	public String getPortalId() {
		return portalId;
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Re-sorts the child chain by sequence. This is needed after setSequence changes a child,
	 * because addChild orders only at insert time. Arrays.sort on objects is stable, so equal
	 * sequences keep their chain order. Only this method is synchronized; addChild and removeChild
	 * are not.
	 */
	public synchronized void orderChilds() {
		if (this.firstChild == null || this.firstChild.next == null) {
			return;
		} else {
			Menu cur = this.firstChild;
			ArrayList<Menu> al = new ArrayList<Menu>();
			while (cur != null) {
				al.add(cur);
				cur = cur.next;
			}
			Menu[] menus = al.toArray(new Menu[al.size()]);

			Arrays.sort(menus, new Comparator<Menu>() {
				@Override
				public int compare(Menu o1, Menu o2) {
					return o1.sequence - o2.sequence;
				}
			});
			this.firstChild = menus[0];
			int last = menus.length - 1;

			// Relinks the sorted nodes in order, and the last node's next is cleared so the chain
			// ends.
			for (int i = 0; i < last; i++) {
				menus[i].next = menus[i + 1];
			}
			menus[last].next = null;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isTopMenu() {
		return false;
	}

	public Menu first() {
		return firstChild;
	}

	/**
	 * Built only on the first call. It reads parent.getId(), so a parent must already be set, and
	 * later field changes do not show until setJson replaces the cached part.
	 */
	public JSONPart toJson() {
		if (this.json == null) {
			this.json = new JSONPart();
			json.join("id", id);
			json.join("title", title);
			json.join("path", path);
			json.join("icon", iconUrl);
			json.join("object_id", linkedObjectId);
			json.join("parent", parent.getId());
			json.join("isIframe", String.valueOf(iframe));
			json.join("ngPath", ngPath);
			json.join("url", url);
		}
		return json;
	}
	
	public JSONPart toJson(Local t) {
		// This shares the same cache as toJson() and builds the same keys. The Local argument is
		// not used.
		if (this.json == null) {
			this.json = new JSONPart();
			json.join("id", id);
			json.join("title", title);
			json.join("path", path);
			json.join("icon", iconUrl);
			json.join("object_id", linkedObjectId);
			json.join("parent", parent.getId());
			json.join("isIframe", String.valueOf(iframe));
			json.join("ngPath", ngPath);
			json.join("url", url);
		}
		return json;
	}
}
