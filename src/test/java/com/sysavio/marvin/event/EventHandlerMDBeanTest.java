/*
 * Checks the message-driven entry to the rules engine. A request sent to queue/EventQueue carries
 * rule set ids, title ids, a request key and an optional package type as string properties.
 * Replies come back on the request's reply-to queue with status, success and percent. request does
 * the sending and collects replies up to the last one, and savePrefixing saves a rule set whose
 * effect shows as a prefixed title name, read back with name. The tests cover a full run and its
 * state in tre_bulkexecution, a resumed run, titles chosen by a filter, an unknown rule set and
 * refused requests.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sysavio.marvin.Rows.sql;

import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.Titles;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.Test;

public class EventHandlerMDBeanTest {

    /**
     * Stores a title with the given name and returns its database id; other test classes reuse
     * this.
     */
    public static Long storeTitle(String name) throws Exception {
        return Titles.stored(name).getId();
    }

    /** Sends a request to the rules engine's queue and returns its replies, up to the last one. */
    static List<Message> request(String ruleSetIds, String titleIds, String requestKey) throws Exception {
        // No package type, and stop at the last reply.
        return request(ruleSetIds, titleIds, requestKey, null, false);
    }

    /**
     * @param untilQuiet whether to keep taking replies after the last one, until none comes for 5 s
     */
    static List<Message> request(String ruleSetIds, String titleIds, String requestKey, String packageType, boolean untilQuiet)
            throws Exception {
        ConnectionFactory factory = Container.lookup("openejb:Resource/ConnectionFactory");
        Connection connection = factory.createConnection();
        try {
            // Until the connection is started, the consumer below receives nothing.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Replies go to a temporary queue that lives as long as the connection, so closing the
            // connection in finally also removes the queue.
            Queue replies = session.createTemporaryQueue();
            MessageProducer producer = session.createProducer(session.createQueue("queue/EventQueue"));
            Message message = session.createMessage();
            message.setStringProperty("ruleSetIds", ruleSetIds);
            message.setStringProperty("titleIds", titleIds);
            message.setStringProperty("requestKey", requestKey);
            message.setStringProperty("packageType", packageType);
            message.setJMSReplyTo(replies);
            producer.send(message);
            // The consumer is made after the send; replies sent before it exists wait in the
            // queue.
            MessageConsumer consumer = session.createConsumer(replies);
            List<Message> received = new ArrayList<Message>();
            Message reply;
            // The first reply gets 30 s; with untilQuiet, later ones get 5 s, so a single reply
            // costs about 35 s in all. receive returns null on timeout, which ends the loop and
            // may leave the list empty.
            while ((reply = consumer.receive(untilQuiet && !received.isEmpty() ? 5_000 : 30_000)) != null) {
                received.add(reply);
                // Without untilQuiet, a reply at 100 percent or one reporting failure is the last.
                if (!untilQuiet && (reply.getIntProperty("percent") == 100 || !reply.getBooleanProperty("success"))) {
                    break;
                }
            }
            return received;
        } finally {
            connection.close();
        }
    }

    /**
     * The full signature by which the rule's action names the prefix method.
     */
    public static final String PREFIX = "com.sysavio.marvin.actions.NormalizationActions.prefix"
            + "(String, String, String, Boolean, String, EvaluatorResults, Title)";

    /** A NORMALIZATION rule set that prefixes the name of every title that has one. */
    static int savePrefixing(String prefix) throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        // The nanoTime suffix gives each saved rule set a different name. The condition needs a
        // non-empty title text, and the action prefixes that text on the title itself (forMatched
        // false).
        return ruleManager.saveRuleSet(ruleSet("Prefix " + prefix + System.nanoTime(), "NORMALIZATION", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY)),
                        action(PREFIX, "sectionType", "PACKAGE/TITLE", "rootxpath", "", "xpath", "/Fields/Title/Text", "forMatched",
                                "false", "value", prefix, "matchedItems", null, "title", null)))).getRuleSetId();
    }

    public static String name(Long titleId) throws Exception {
        ITitleManager titles = Container.lookup("cms/TitleManagerProxy/local");
        Title title = titles.get(titleId);
        // Reads the first /Fields/Title/Text value of the title's first TITLE asset; throws if the
        // title has none.
        return title.getAssets("TITLE").get(0).getAllFieldsForXpath(Arrays.asList("TITLE"), "/Fields/Title/Text").get(0).getValue();
    }

    @Test
    public void requestRunsTheRuleSetsOnEachTitleReportsProgressAndKeepsItsState() throws Exception {
        int id = savePrefixing("Checked: ");
        Long first = storeTitle("First");
        Long second = storeTitle("Second");

        // List.toString gives the bracketed, comma-separated form these properties carry, e.g.
        // "[12]" and "[34, 35]".
        List<Message> replies = request(Arrays.asList(id).toString(), Arrays.asList(first, second).toString(), "request-1");
        Message last = replies.get(replies.size() - 1);
        assertTrue(last.getStringProperty("status"), last.getBooleanProperty("success"));
        assertEquals("Done!", last.getStringProperty("status"));
        assertEquals(100, last.getIntProperty("percent"));
        assertEquals("Starting to proccess rules for this request...", replies.get(0).getStringProperty("status"));
        assertEquals("Checked: First", name(first));
        assertEquals("Checked: Second", name(second));
        // The state is marked finished just after the last reply.
        Object finished = null;
        // Polls up to 50 times, 100 ms apart, before the single-value query result is checked.
        for (int i = 0; i < 50 && !Integer.valueOf(1).equals(finished); i++) {
            Thread.sleep(100);
            finished = sql("select finished from tre_bulkexecution where workflowreferenceid = 'request-1'");
        }
        assertEquals(1, finished);
        // No leftover title rows remain for the request once it has finished.
        assertEquals(0L, ((Number) sql("select count(*) from tre_bulkexecution_general g join tre_bulkexecution b"
                + " on b.correlationid = g.correlationid where b.workflowreferenceid = 'request-1'")).longValue());

        // The same request sent again after it finished moves on: nothing runs twice.
        last = request(Arrays.asList(id).toString(), Arrays.asList(first, second).toString(), "request-1").get(0);
        // The repeated request answers Done! in its first reply and leaves the name prefixed only
        // once.
        assertEquals("Done!", last.getStringProperty("status"));
        assertEquals("Checked: First", name(first));
    }

    @Test
    public void requestThatBrokeOffResumesWithTheTitlesItHadLeft() throws Exception {
        int id = savePrefixing("Resumed: ");
        Long done = storeTitle("Done before");
        Long left = storeTitle("Left over");
        // The earlier delivery of request-3 broke off after its first title.
        sql("insert into tre_bulkexecution (correlationid, workflowreferenceid) values ('broken-3', 'request-3')");
        sql("insert into tre_bulkexecution_general (correlationid, titleid) values ('broken-3', ?)", left);

        List<Message> replies = request(Arrays.asList(id).toString(), Arrays.asList(done, left).toString(), "request-3");
        // The first reply announces recovery, and only the listed leftover title is prefixed.
        assertEquals("Crash recovery: continuing proccessing rules for this request...", replies.get(0).getStringProperty("status"));
        assertEquals("Done!", replies.get(replies.size() - 1).getStringProperty("status"));
        assertEquals("Done before", name(done));
        assertEquals("Resumed: Left over", name(left));
    }

    @Test
    public void requestWithoutTitlesRunsOnTheTitlesOfTheRuleSetsFilter() throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet ruleSet = ruleManager.getRuleSet(savePrefixing("Filtered: "));
        ruleSet.setFilter(new TitleFilter(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, "Cartoon"))));
        ruleManager.saveRuleSet(ruleSet);
        Long cartoon = storeTitle("Cartoon");
        Long drama = storeTitle("Drama");

        // titleIds is null, so the titles come from the rule set's filter, which only "Cartoon"
        // matches.
        List<Message> replies = request(Arrays.asList(ruleSet.getRuleSetId()).toString(), null, "request-4");
        assertEquals("Done!", replies.get(replies.size() - 1).getStringProperty("status"));
        assertEquals("Filtered: Cartoon", name(cartoon));
        assertEquals("Drama", name(drama));
    }

    @Test
    public void requestForARuleSetThatDoesNotExistIsAnswered() throws Exception {
        Long title = storeTitle("Lonely");
        // The run fails for this id, the failing reply stops request's loop, and its status names
        // the id.
        List<Message> replies = request("[987654]", Arrays.asList(title).toString(), "request-2");
        Message last = replies.get(replies.size() - 1);
        assertFalse(last.getBooleanProperty("success"));
        assertEquals("Unable to run rule. Rule Set with ID 987654 doesn't exist", last.getStringProperty("status"));
    }

    @Test
    public void refusedRequestIsAnsweredOnceAndRunsNothing() throws Exception {
        int id = savePrefixing("Targeted: ");
        Long title = storeTitle("Trailer");
        // untilQuiet keeps listening after the first reply, so a size of 1 shows the refusal was
        // the only answer; the unchanged name shows nothing ran.
        List<Message> replies = request(Arrays.asList(id).toString(), Arrays.asList(title).toString(), "request-5", "TARGETING", true);
        assertEquals(1, replies.size());
        assertEquals("FAIL: Targeting is not supported in async call of rules.", replies.get(0).getStringProperty("status"));
        assertEquals("Trailer", name(title));

        // With neither ids given, the request is refused the same way.
        replies = request(null, null, "request-6", null, true);
        assertEquals(1, replies.size());
        assertEquals("FAIL: Must provide either ruleSetId(s) or titleId(s).", replies.get(0).getStringProperty("status"));
    }
}
