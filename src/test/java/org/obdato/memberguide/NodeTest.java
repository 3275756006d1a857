/*
 * Parses hand-written server JSON into Node for each node type, builds the MiniNode mirror tree
 * from a topic, and reads designations back from saved preferences and from a member reply. The
 * JSON uses single quotes, which org.json accepts.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdato.memberguide.Enums.NODE_TYPE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The model classes: each node type's JSON parsing, the mirror tree, and designations by name. */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {

	/**
	 * Each parse goes through createNode, so the node type alone picks which server fields are
	 * read.
	 */
	private static Node parse(String json, NODE_TYPE type) throws Exception {
		return Node.createNode(new JSONObject(json), type);
	}

	@Test
	public void eachTypeReadsItsServerFields() throws Exception {
		Node content = parse("{'nid':'9','uid':'4','field_page_body':[{'value':'<p>a</p>'},{'value':'null'},{'value':'b'}],"
				+ "'revision_timestamp':'1700','is_new_or_updated':'2'}", NODE_TYPE.CONTENT);
		assertEquals(Integer.valueOf(9), content.getmNodeId());
		assertNull(content.getmTitle()); // a missing field is skipped, the later ones still read
		// The body's parts are joined in order and the part reading null is dropped: <p>a</p> plus
		// b.
		assertEquals("<p>a</p>b", content.getmDescriptionLong());
		assertEquals("1700", content.getmDateModified());
		assertEquals("2", content.getmIsNew());

		Node contact = parse("{'nid':'13','uid':'4','title':'National','field_profile_assoc_contact':[{'value':'Caf\u00e9'}],"
				+ "'field_profile_assoc_sm_twitter':[{'url':'http://t.example/a'}]}", NODE_TYPE.CONTACT);
		assertEquals(Integer.valueOf(13), contact.getmNodeId()); // the node's id, not its author's
		// The non-ASCII character becomes a numeric entity: é is char 233, so &#233;.
		assertEquals("Caf&#233;", contact.getmContactHtml());
		assertEquals("http://t.example/a", contact.getmContactTwitterUrl());

		Node event = parse("{'nid':'501','title':'Conf','field_event_date':[{'value':'2027-05-12'}],'node_changed':'17'}", NODE_TYPE.EVENT);
		assertEquals("2027-05-12", event.getmEventDate());
		// Events take their time stamp from node_changed, What's New items from changed, content
		// from revision_timestamp.
		assertEquals("17", event.getmDateModified());

		Node whatsNew = parse("{'nid':'601','title':'Card','changed':'18','is_new_or_updated':'1'}", NODE_TYPE.WHATSNEW);
		assertEquals("1", whatsNew.getmIsNew());
		assertEquals("18", whatsNew.getmDateModified());

		Node benefit = parse("{'nid':'801','node_title':'Save','field_benefit_offer':[{'value':'15%'}]}", NODE_TYPE.BENEFIT);
		assertEquals("Save", benefit.getmTitle());
		assertEquals("15%", benefit.getmBenefitOffer());

		Node search = parse("{'nid':'5','node_title':'Hit','node_type':'event'}", NODE_TYPE.SEARCH);
		assertEquals("event", search.getmTypePerServer());

		Node link = parse("{'nid':'7','node_title':'Row','node_data_field_whats_new_body_field_whats_new_body_value':'Body'}", NODE_TYPE.WHATSNEWLINK);
		// A What's New link row takes its short text from the long joined view field name.
		assertEquals("Body", link.getmDescriptionShort());

		Node topic = parse("{'nodeid':1562,'title':'Benefits','subtopics':[{'nodeid':1571,'title':'Travel','nodestring':'travel'},"
				+ "{'nodeid':1572,'title':'Plain'}]}", NODE_TYPE.TOPIC);
		// A subtopic with a nodestring becomes a benefit link carrying that string; one without
		// stays a topic.
		assertEquals(NODE_TYPE.BENEFITLINK, topic.getmSubNodes().get(0).getmNodeType());
		assertEquals("travel", topic.getmSubNodes().get(0).getmNodeString());
		assertEquals(NODE_TYPE.TOPIC, topic.getmSubNodes().get(1).getmNodeType());
	}

	@Test
	public void theMirrorTreeKeepsEachLevelsParentAndSerializes() throws Exception {
		Node topic = parse("{'nodeid':1,'title':'Resources','subtopics':[{'nodeid':2,'title':'Legal','subtopics':"
				+ "[{'nodeid':3,'title':'A'},{'nodeid':4,'title':'B'}]}]}", NODE_TYPE.TOPIC);
		// The root is built with a null parent; its first child is the Legal level.
		MiniNode legal = new MiniNode(topic, null).getSubNodes().get(0);
		MiniNode a = legal.getSubNodes().get(0);
		assertSame(legal, a.getParentnodeid());
		assertEquals(4, a.getNextSibling().getNodeid());
		// With only two siblings, both next and previous of A give B, so sibling lookup wraps
		// around.
		assertEquals(4, a.getPreviousSibling().getNodeid());

		// writeObject throws if anything the tree holds is not serializable, so passing means the
		// whole tree can be written.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new TreeForMiniNodes(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void unknownDesignationNamesAreSkipped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// OLD is not a Designation name; commit writes at once so the readers below see it.
		app.getSharedPreferences("userAccount", 0).edit().putString("userId", "100001").putString("lastName", "Smith")
				.putString("mydesignationList", "OLD").putString("designationList", "OLD").commit();
		// Both readers skip the unknown name and end with empty lists instead of failing.
		assertEquals(List.of(), Person.getFromSaved(app).getmDesignationList());
		assertEquals(List.of(), Card.getFromSaved(app).getmCardDesignationList());

		Person p = Person.createPerson(new JSONObject("{'member':{'MemberStateAssociationDesc':'IL','MemberDesignationList':['OLD','ABR'],"
				+ "'MemberJoinDate':'2001','MemberLastName':'Smith'}}"));
		// From the member reply too, OLD is dropped and ABR kept.
		assertEquals(List.of(Enums.Designation.ABR), p.getmDesignationList());
		assertEquals("Smith", p.getmLastName());
	}
}
