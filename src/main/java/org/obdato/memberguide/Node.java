/*
 * Holds one content item of the guide and links items into a tree through a child list and a
 * parent reference. A node is filled either from a server JSON object or from a title, id and
 * type. Subclasses pass three parallel arrays of member names, JSON keys and type codes to the
 * JSON constructor. It reads each key and calls the public setter named "set" plus the member name
 * through reflection. createNode picks the subclass for a node type, and setmSubNodes builds
 * children from a JSON array through createNode. Header images are downloaded over HTTP during
 * construction and kept as PNG bytes.
 */
package org.obdato.memberguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obdato.memberguide.utils.StringManipulation;

public class Node implements Serializable {
	private Integer mNodeId;
	private String mNodeString;
	private String mTitle;
	private String mDescriptionShort;
	private String mDescriptionLong;
	/**
	 * Header image as PNG bytes; Bitmap is not Serializable, so setmHeaderGraphic stores bytes and
	 * getmHeaderGraphic decodes them again on each call.
	 */
	private byte[] imageByteArray;

	// extras
	private String mContactHtml;
	private String mContactWebsiteUrl;
	private String mContactSocialMediaSummary;
	private String mContactTwitterUrl;
	private String mContactFacebookUrl;
	private String mContactLinkedInUrl;
	private String mBenefitOffer;

	private String mDateCreated;// created
	private String mDateModified;// changed
	private String mEventDate;
	private String mEventDateTimeZone;
	private String mEventDateOffset;

	private String mIsNew;
	private String mTypePerServer;

	/**
	 * Parallel arrays supplied by the subclass, where entry i gives the member name, JSON key and
	 * type code for one field; the member and type arrays must be at least as long as mApiVarList,
	 * since the constructor indexes them by the same i.
	 */
	private String[] mMemberVarList;
	private String[] mApiVarList;
	private Integer[] mVarTypeList;
	private String mSearchResultType;

	private Enums.NODE_TYPE mNodeType;

	/**
	 * Child nodes; null until first read, when getmSubNodes replaces it with an empty list.
	 */
	private List<Node> mSubNodes;

	private MiniNode mMiniNode;
	private Node parent;

	public String getmTypePerServer() {
		return mTypePerServer;
	}

	public void setmTypePerServer(String mTypePerServer) {
		this.mTypePerServer = mTypePerServer;
	}

	public String getmContactSocialMediaSummary() {
		return mContactSocialMediaSummary;
	}

	public void setmContactSocialMediaSummary(String mContactSocialMediaSummary) {
		this.mContactSocialMediaSummary = mContactSocialMediaSummary;
	}

	public String getmContactTwitterUrl() {
		return mContactTwitterUrl;
	}

	public void setmContactTwitterUrl(String mContactTwitterUrl) {
		this.mContactTwitterUrl = mContactTwitterUrl;
	}

	public String getmContactFacebookUrl() {
		return mContactFacebookUrl;
	}

	public void setmContactFacebookUrl(String mContactFacebookUrl) {
		this.mContactFacebookUrl = mContactFacebookUrl;
	}

	public String getmContactLinkedInUrl() {
		return mContactLinkedInUrl;
	}

	public void setmContactLinkedInUrl(String mContactLinkedInUrl) {
		this.mContactLinkedInUrl = mContactLinkedInUrl;
	}

	public String getmBenefitOffer() {
		return mBenefitOffer;
	}

	public void setmBenefitOffer(String mBenefitOffer) {
		this.mBenefitOffer = mBenefitOffer;
	}

	public String getmNodeString() {
		return mNodeString;
	}

	public void setmNodeString(String mNodeString) {
		this.mNodeString = mNodeString;
	}

	public String getmDateCreated() {
		return mDateCreated;
	}

	public void setmDateCreated(String mDateCreated) {
		this.mDateCreated = mDateCreated;
	}

	public String getmDateModified() {
		return mDateModified;
	}

	public void setmDateModified(String mDateModified) {
		this.mDateModified = mDateModified;
	}

	public String getmEventDate() {
		return mEventDate;
	}

	public void setmEventDate(String mEventDate) {
		this.mEventDate = mEventDate;
	}

	public String getmEventDateTimeZone() {
		return mEventDateTimeZone;
	}

	public void setmEventDateTimeZone(String mEventDateTimeZone) {
		this.mEventDateTimeZone = mEventDateTimeZone;
	}

	public String getmEventDateOffset() {
		return mEventDateOffset;
	}

	public void setmEventDateOffset(String mEventDateOffset) {
		this.mEventDateOffset = mEventDateOffset;
	}

	public String getmSearchResultType() {
		return mSearchResultType;
	}

	public void setmSearchResultType(String mSearchResultType) {
		// Also records the value as mTypePerServer, so both fields hold the same string after this
		// call.
		mTypePerServer = mSearchResultType;
		this.mSearchResultType = mSearchResultType;
	}

	public Enums.NODE_TYPE getmNodeType() {
		return mNodeType;
	};

	public void setmNodeType(Enums.NODE_TYPE nodeType) {
		this.mNodeType = nodeType;
	};

	public void clearmSubNode() {
		// Replaces rather than empties the list, so a list obtained earlier from getmSubNodes
		// keeps its old children.
		this.mSubNodes = new ArrayList<Node>();
	}

	public List<Node> getmSubNodes() {
		// Lazy creation means callers never receive null and may add to the returned list
		// directly.
		if (mSubNodes == null) {
			setmSubNodes(new ArrayList<Node>());
		}
		return mSubNodes;
	};

	public void setmSubNodes(List<Node> subNodes) {
		this.mSubNodes = subNodes;
	};

	/**
	 * Builds each array entry as a TOPIC; any entry whose mNodeString is non-null is retyped
	 * BENEFITLINK, though the object stays a NodeTopic. If parsing fails midway, children built
	 * before the failure are kept; an unparseable string gives an empty list.
	 */
	public void setmSubNodes(String subNodesJSON) {

		List<Node> subNodes = new ArrayList<Node>();
		JSONArray subNodesJSONArray;

		try {
			subNodesJSONArray = new JSONArray(subNodesJSON);
			for (int i = 0; i < subNodesJSONArray.length(); i++) {
				JSONObject nodeJSON = subNodesJSONArray.getJSONObject(i);
				Node subNode = createNode(nodeJSON, Enums.NODE_TYPE.TOPIC);
				if (subNode.getmNodeString() != null) {
					// node is benefit link
					subNode.setmNodeType(Enums.NODE_TYPE.BENEFITLINK);
				}
				subNodes.add(subNode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mSubNodes = subNodes;
	};

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void print() {
		if (Globals.DEBUG_MODE) {
			Log.i("MARK", "node object - nodeId - " + mNodeId);
			Log.i("MARK", "node object - title - " + mTitle);
			Log.i("MARK", "node object - descriptionShort - "
					+ mDescriptionShort);
			Log.i("MARK", "node object - descriptionLong - " + mDescriptionLong);
			Log.i("MARK", "node object - headerGraphic - " + getmHeaderGraphic());
			Log.i("MARK", "node object - type - " + mNodeType);
			Log.i("MARK", "node object - new - " + mIsNew);
		}

		// Recurses into every child; the lazy getter means this list is never null, and children
		// are walked even when debug logging is off.
		List<Node> nodeSubList = getmSubNodes();
		if (nodeSubList != null) {
			int i = 0;
			for (Node subNode : nodeSubList) {
				if (Globals.DEBUG_MODE)
					Log.i("MARK", "print subnode: " + i++);
				subNode.print();
			}
		}
	};

	/**
	 * Maps a node type to its subclass and stamps mNodeType after construction, so the type passed
	 * in overrides anything the constructor set. A type with no case returns null.
	 */
	public static Node createNode(JSONObject nodeObject,
			Enums.NODE_TYPE nodeType) {
		Node node = null;
		switch (nodeType) {
		case EVENT:
			node = new NodeEvent(nodeObject);
			node.mNodeType = nodeType;
			break;
		case TOPIC:
			// standard topic
			node = new NodeTopic(nodeObject);
			node.mNodeType = nodeType;
			break;
		case CONTENT:
			// content block
			node = new NodeContent(nodeObject);
			node.mNodeType = nodeType;
			break;
		case BENEFITLINK:
			// benefit link that is generated from a standard topic but simply
			node = new NodeBenefitLink(nodeObject);
			node.mNodeType = nodeType;
			// linked to a benefit and needs to be treated as a benefit
			break;

		case SEARCH:
			// search node
			node = new NodeSearch(nodeObject);
			node.mNodeType = nodeType;
			break;

		case CONTACT:
			// partner and profile names and contact information
			node = new NodeContact(nodeObject);
			node.mNodeType = nodeType;
			break;

		case WHATSNEW:
			// what's new block for new or updated content
			node = new NodeWhatsNew(nodeObject);
			node.mNodeType = nodeType;
			break;

		case MYITEM:
			node = new NodeMyItem(nodeObject);
			node.mNodeType = nodeType;
			break;

		case BENEFIT:
			node = new NodeBenefit(nodeObject);
			node.mNodeType = nodeType;
			break;

		case EVENTLINK:
			node = new NodeEventLink(nodeObject);
			node.mNodeType = nodeType;
			break;

		case WHATSNEWLINK:
			node = new NodeWhatsNewLink(nodeObject);
			node.mNodeType = nodeType;
			break;

		case MYITEMLINK:
			node = new NodeMyItemLink(nodeObject);
			node.mNodeType = nodeType;
			break;

		default:
			break;
		}
		return node;
	}

	public Node(JSONObject nodeObject, String[] memberVarList,
			String[] apiVarList, Integer[] varTypeList) {

		mMemberVarList = memberVarList;
		mApiVarList = apiVarList;
		mVarTypeList = varTypeList;
		// i walks the three arrays in step with apiVarName and is advanced outside the try, so a
		// failed field does not shift later ones.
		int i = 0;

		// each API field is passed to the setter named "set" + member name
		for (String apiVarName : mApiVarList) {
			try {

				String value = null;
				String varName = null;
				String methodName = null;
				Method setterMethod = null;

				// The type code picks how the JSON value is read and which parameter type the
				// setter must declare; codes 0, 4, 5 and 6 all read a plain string, and a code
				// with no case leaves the field unset. getMethod searches the runtime subclass and
				// its public supertypes, so subclass setters are found.
				switch (mVarTypeList[i]) {
				case 0:// string
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;
				case 1:// boolean
					varName = mMemberVarList[i];
					Boolean boolValue = nodeObject.getBoolean(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							Boolean.class);
					setterMethod.invoke(this, boolValue);
					break;
				case 2:// integer
					varName = mMemberVarList[i];
					// Integer.class, not int.class, is looked up, so the setter must take the
					// boxed type, as setmNodeId does.
					Integer intValue = nodeObject.getInt(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							Integer.class);
					setterMethod.invoke(this, intValue);
					break;
				case 3:// bitmap
					varName = mMemberVarList[i];
					JSONArray nodeFilesJSONArray = nodeObject
							.getJSONArray(apiVarName);
					// Only the first file entry is used; an empty array throws JSONException and
					// the image is skipped.
					JSONObject nodeFileJSON = nodeFilesJSONArray
							.getJSONObject(0);
					value = nodeFileJSON.getString("filepath");
					value = "http://content.example/" + value;
					// Downloads on the constructing thread; if the result is null,
					// setmHeaderGraphic throws, the exception arrives wrapped as
					// InvocationTargetException and imageByteArray stays null.
					Bitmap headerGraphic = getBitmap(value);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							Bitmap.class);
					setterMethod.invoke(this, headerGraphic);
					break;

				case 4:
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;

				case 5:
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;

				case 6:
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;

				case 7:
					// HTML
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					// The field holds JSON array text; entry values are joined with no separator
					// and literal "null" strings are dropped, so
					// [{"value":"a"},{"value":"null"},{"value":"b"}] gives "ab".
					JSONArray nodeValueArray = new JSONArray(value);
					value = "";
					for (int j = 0; j < nodeValueArray.length(); j++) {
						JSONObject nodeValueObject = nodeValueArray
								.getJSONObject(j);
						String tempValue = nodeValueObject
								.getString("value");
						if (!tempValue.equals("null")) {
							value += tempValue;
						}
					}
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;

				case 8:
					// Field URL
					varName = mMemberVarList[i];
					value = nodeObject.getString(apiVarName);
					// For [{"url":"x"},{"url":"y"}] the setter receives "xy"; unlike type 7, no
					// "null" entries are filtered.
					nodeValueArray = new JSONArray(value);
					value = "";
					for (int j = 0; j < nodeValueArray.length(); j++) {
						// the urls of all entries in order; an empty array yields "".
						JSONObject nodeValueObject = nodeValueArray
								.getJSONObject(j);
						String tempValue = nodeValueObject
								.getString("url");
						value += tempValue;
					}
					methodName = "set" + varName;
					setterMethod = getClass().getMethod(methodName,
							String.class);
					setterMethod.invoke(this, value);
					break;

				}

			} catch (JSONException e1) {
				// missing or malformed fields are skipped
			} catch (IllegalArgumentException e) {
				// Reflection failures are printed and the loop moves on to the next field.
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			i++;
		}

	}

	/**
	 * Builds a node without JSON; the three var lists stay null and no setters are invoked.
	 */
	public Node(String nodeTitle, int nodeId, Enums.NODE_TYPE nodeType) {
		mTitle = nodeTitle;
		mNodeId = nodeId;
		mNodeType = nodeType;
	}

	public String getmDescriptionShort() {
		return mDescriptionShort;
	}

	public void setmDescriptionShort(String descriptionShort) {
		// The server's literal text "null" is stored as Java null; any other text is escaped
		// through StringManipulation.escapeHTML before storing.
		if (descriptionShort.equals("null")) {
			mDescriptionShort = null;
		} else {
			mDescriptionShort = StringManipulation.escapeHTML(descriptionShort);
		}
	}

	public String getmDescriptionLong() {
		// already escaped by the setter
		return mDescriptionLong;
	}

	public void setmDescriptionLong(String descriptionLong) {
		if (descriptionLong.equals("null")) {
			mDescriptionLong = null;
		} else {
			mDescriptionLong = StringManipulation.escapeHTML(descriptionLong);
		}
	}

	public String[] getmMemberVarList() {
		return mMemberVarList;
	}

	public void setmMemberVarList(String[] memberVarList) {
		mMemberVarList = memberVarList;
	}

	public String[] getmApiVarList() {
		return mApiVarList;
	}

	public void setmApiVarList(String[] varList) {
		mApiVarList = varList;
	}

	public Integer getmNodeId() {
		return mNodeId;
	}

	public void setmNodeId(Integer nodeId) {
		mNodeId = nodeId;
	}

	/**
	 * Returns display text for the two known server types and the input unchanged otherwise, so
	 * "event" stays "event".
	 */
	public String translateSearchResultType(String type) {
		String translation = type;
		if (type.equals("page")) {
			translation = "Page Type!";
		}
		if (type.equals("whats_new")) {
			translation = "What's New";
		}
		return translation;
	}

	public String getmContactHtml() {
		return mContactHtml;
	}

	public void setmContactHtml(String contactHtml) {
		// Unlike the description setters, there is no "null" check here, so the literal text is
		// escaped and kept.
		mContactHtml = StringManipulation.escapeHTML(contactHtml);
	}

	public Bitmap getmHeaderGraphic() {
		Bitmap bm;
		byte[] bitmapdata = getimageByteArray();
		if (bitmapdata == null)
			return null;
		else {
			bm = null;
			try {
				// An Error thrown while decoding, such as OutOfMemoryError, is caught and null is
				// returned.
				bm = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);
			} catch (Error error) {

			}
		}
		return bm;
	}

	public void setmHeaderGraphic(Bitmap headerGraphic) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// PNG is lossless, so the quality argument 0 is ignored and the image keeps full detail.
		headerGraphic.compress(Bitmap.CompressFormat.PNG, 0, buffer);

		this.imageByteArray = buffer.toByteArray();
	}

	public byte[] getimageByteArray() {
		return imageByteArray;
	}

	public void setimageByteArray(byte[] imageByteArray) {
		this.imageByteArray = imageByteArray;
	}

	public String getmContactWebsiteUrl() {
		return mContactWebsiteUrl;
	}

	public void setmContactWebsiteUrl(String mContactWebsiteUrl) {
		this.mContactWebsiteUrl = mContactWebsiteUrl;

	}

	@Override
	public boolean equals(Object nodeToCompare) {
		try {
			Node myNodeToCompare = (Node) nodeToCompare;
			return myNodeToCompare.getmNodeId().equals(mNodeId);
		} catch (Exception e) {
			return super.equals(nodeToCompare);
		}
	}

	/**
	 * Loops while b is null: with retryct 2, pass 1 opens the URL and decodes the stream, and pass
	 * 2 takes the else branch and stops, so one request is made. Returns null when the URL,
	 * connection or decode fails.
	 */
	public Bitmap getBitmap(String uri) {
		Bitmap b = null;
		int retry = 0;
		int retryct = 2;
		while (b == null && retry < retryct) {
			retry++;
			if (Globals.DEBUG_MODE)
				Log.i("MARK2", "Attempt: " + retry + ". Getting bitmap for: "
						+ uri);
			if (retry != retryct) {
				URL fileUrl;
				HttpURLConnection conn = null;
				try {
					fileUrl = new URL(uri);
					conn = (HttpURLConnection) fileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					int length = conn.getContentLength();
					if (Globals.DEBUG_MODE)
						Log.i("MARK2", "timestamp 1 " + length);
					InputStream is = conn.getInputStream();
					if (Globals.DEBUG_MODE)
						Log.i("MARK2", "timestamp 2");
					b = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Disconnect runs whether or not decoding succeeded, releasing the connection.
					if (conn != null)
						conn.disconnect();
				}
			} else {
				b = null;
				break;
			}
		}

		return b;
	}

	public String getmIsNew() {
		return mIsNew;
	}

	public void setmIsNew(String mIsNew) {
		this.mIsNew = mIsNew;
	}

	/**
	 * Finds the child with the given id and returns the one after it, wrapping to the first; with
	 * child ids [5,7,9], nodeid 9 gives the node with id 5. An id not found gives null. Comparing
	 * Integer with int unboxes, so ids compare by value.
	 */
	public Node getNextSibling(int nodeid) {

		int i = -1;
		List<Node> siblings = this.getmSubNodes();
		int len = siblings.size();

		for (int j = 0; j < len; j++) {
			if (siblings.get(j).getmNodeId() == nodeid) {
				i = j;
				break;
			}
		}
		if (i < 0)
			return null;
		if (++i == len)
			return siblings.get(0);
		return siblings.get(i);
	}

	/**
	 * Wraps the other way from getNextSibling: with ids [5,7,9], nodeid 5 gives 9, and with a
	 * single child that child is returned.
	 */
	public Node getPreviousSibling(int nodeid) {

		int i = -1;
		List<Node> siblings = this.getmSubNodes();
		int len = siblings.size();

		for (int j = 0; j < len; j++) {
			if (siblings.get(j).getmNodeId() == nodeid) {
				i = j;
				break;
			}
		}
		if (i < 0)
			return null;
		if (--i == -1)
			return siblings.get(len - 1);
		return siblings.get(i);
	}

	public String getmParentBreadcrumbString() {
		return mParentBreadcrumbString;
	}

	public void setmParentBreadcrumbString(String mParentBreadcrumbString) {
		this.mParentBreadcrumbString = mParentBreadcrumbString;
	}

	public MiniNode getmMiniNode() {
		return mMiniNode;
	}

	public void setmMiniNode(MiniNode mMiniNode) {
		this.mMiniNode = mMiniNode;
	}

	private String mParentBreadcrumbString;
	
	/**
	 * The parent link is set only here; neither constructor nor setmSubNodes assigns it to
	 * children.
	 */
	public void setParent(Node parent) {
		this.parent = parent;
	}
	
	public Node getParent() {
		return this.parent;
	}

}
