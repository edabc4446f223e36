/*
 * Runs GogsServices against an embedded GogsServer, built anew before each test with the admin
 * account admin/adminpw. UserAppService makes tokens from a user name and password. Those tokens
 * then authorize the services returned by getUserService and getRepoService. The first test
 * follows the order admin token, user, user token, repository. The second test checks the status
 * codes that ServiceException carries.
 */
package com.tallelio.maintenance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallelio.maintenance.model.CreateRepositoryOptions;
import com.tallelio.maintenance.model.CreateUserOption;
import com.tallelio.maintenance.model.Repository;
import com.tallelio.maintenance.model.Token;
import com.tallelio.maintenance.model.User;

import gogs.GogsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GogsServicesTest {

    private GogsServer server;
    private GogsServices gogs;

    @Before
    public void start() throws Exception {
        // A new server for each test, so users and repositories from one test are not present in
        // the next.
        server = new GogsServer(0, "admin", "adminpw");
        server.start();
        // The API URL is read after start.
        gogs = new GogsServices(server.getApiUrl());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The steps of the system page's "initGit": admin token, new user, user token, repository. */
    @Test
    public void createsUserTokenAndRepository() {
        UserAppService app = gogs.getUserAppService();
        Token adminToken = app.createToken("admin", "adminpw", "first-token");
        // A SHA-1 in hex is 40 characters long.
        assertEquals(40, adminToken.getSha1().length());

        // The user is created with the admin's token.
        User user = gogs.getUserService(adminToken).createUser(
                new CreateUserOption().setName("dev1").setPassword("pw1").setEmail("dev1@mail.example"));
        assertEquals("dev1", user.getUsername());
        assertEquals("dev1", gogs.getUserService(adminToken).getUser("dev1").getUsername());

        // The name "first-token" is reused here, so a token name can repeat across users.
        Token token = app.createToken("dev1", "pw1", "first-token");
        assertEquals("first-token", app.getTokens("dev1", "pw1").get(0).getName());

        RepoService repoService = gogs.getRepoService(token);
        CreateRepositoryOptions options = new CreateRepositoryOptions();
        options.setName("sys1").setDescription("system").setReadme("Default").setPrivate(true).setAutoinit(true);
        // Created with dev1's own token under owner dev1.
        Repository repo = repoService.createRepository(options, "dev1");
        assertEquals("dev1/sys1", repo.getFullName());
        assertTrue(repo.getPrivate());
        assertEquals("dev1", repo.getOwner().getUsername());
        assertEquals("dev1/sys1", repoService.getRepository("dev1", "sys1").getFullName());
        // It is the only repository this server instance has for dev1, hence a size of 1.
        assertEquals(1, repoService.listUserRepositories().size());
    }

    @Test
    public void wrongPasswordAndNonAdminAreRefused() {
        UserAppService app = gogs.getUserAppService();
        try {
            app.createToken("admin", "wrong", "t");
            // Reached only if a wrong password raises no ServiceException.
            fail();
        } catch (ServiceException e) {
            assertEquals(401, e.getStatus());
        }
        Token admin = app.createToken("admin", "adminpw", "t");
        // u2 is an ordinary user created by the admin, so its own token carries no admin rights.
        gogs.getUserService(admin).createUser(new CreateUserOption().setName("u2").setPassword("p").setEmail("u2@x"));
        Token plain = app.createToken("u2", "p", "t");
        try {
            gogs.getUserService(plain).createUser(new CreateUserOption().setName("u3").setPassword("p").setEmail("u3@x"));
            fail();
        } catch (ServiceException e) {
            // 403 and not 401: the token is valid but lacks the right to create users.
            assertEquals(403, e.getStatus());
        }
    }
}
