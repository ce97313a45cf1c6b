/*
 * Checks the article list and an article's detail as RequestManager fetches them from the cloud
 * server, each call made after a fresh login. The page helper turns a list callback into one
 * string holding the result, the total and page size, and the titles, so paging and genre
 * filtering can be asserted in one line each.
 */
package com.zennolor.ap.hebd.ford.api2;

import static com.zennolor.ap.hebd.ford.api2.CloudJobsTest.await;
import static org.junit.Assert.assertEquals;

import com.zennolor.ap.hebd.ford.api2.article.ArticleListRequest.ArticleGenre;
import com.zennolor.ap.hebd.ford.model.share.ShareDetails;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The article list and an article's detail (part 9), as the article screens ask RequestManager for them. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void loggedIn() throws Exception {
        // Each test logs in again, so it does not rely on a session left by another test.
        CloudJobsTest.login("viewer@example.com", "secret-1");
    }

    private static String page(int count, int index, ArticleGenre genre) throws Exception {
        AtomicReference<String> reply = new AtomicReference<String>();
        RequestManager.getInstance().requestArticles(count, index, genre, (result, status, code, message, total, size, items) -> {
            // Builds a string like "1 4/1:A002;", from the result code, the total count, the page
            // size and each item's title.
            StringBuilder ids = new StringBuilder(result + " " + total + "/" + size + ":");
            for (ShareDetails article : items) {
                ids.append(article.title).append(';');
            }
            reply.set(ids.toString());
        });
        return await(reply);
    }

    @Test
    public void articleListIsPagedAndFilteredByGenre() throws Exception {
        assertEquals("1 4/4:A001;A002;A003;A004;", page(20, 0, ArticleGenre.ALL));
        // With a page size of 1 and index 1, the reply is the second of the four articles, and the
        // total stays 4.
        assertEquals("1 4/1:A002;", page(1, 1, ArticleGenre.ALL));
        // The genre filter cuts the total to 1.
        assertEquals("1 1/1:A002;", page(20, 0, ArticleGenre.ANIME));
    }

    @Test
    public void anArticlesDetailIsReadAndAnUnknownOneFails() throws Exception {
        AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
        RequestManager.getInstance().startArticleRequest("A001", (result, status, code, message, article) ->
                reply.set(new Object[] {result, article}));
        ShareDetails article = (ShareDetails) await(reply)[1];
        assertEquals("Three dramas to watch this winter", article.artist);
        assertEquals("New dramas start this month on the main channels.", article.comment);
        assertEquals("Channel 1", article.channelName);

        // Clearing the reference makes await wait for the second reply instead of returning the
        // first.
        reply.set(null);
        RequestManager.getInstance().startArticleRequest("A999", (result, status, code, message, details) ->
                reply.set(new Object[] {result, details}));
        // A result of 2 marks the unknown id as failed.
        assertEquals(2, await(reply)[0]);
    }
}
