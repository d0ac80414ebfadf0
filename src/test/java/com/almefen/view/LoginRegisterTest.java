/*
 * Covers forum login and registration against the seeded server, reusing ForumTest's setup and
 * teardown through an instance and PostTest's form helpers. loginScreen reaches LoginActivity the
 * way a user who is not logged in does, and login and register fill in the form and submit it.
 * Failures must show a toast and keep the screen open. Success must store the user in the
 * DBService config table and move on. Each registration error code from the server must appear as
 * its description.
 */
package com.almefen.view;

import static com.almefen.view.ForumTest.*;
import static com.almefen.view.PostTest.submit;
import static com.almefen.view.PostTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.UserService;

import host.AppHost;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forum login and register, and the server's codes shown as their descriptions. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
	private final ForumTest forum = new ForumTest();

	@Before
	public void seed() throws Exception {
		forum.seed();
	}

	@After
	public void clear() {
		forum.clear();
	}

	/** Not logged in, the user asks for a new thread in section 41 and is sent to log in. */
	static LoginActivity loginScreen() {
		// Works only while no user is stored, so the send button leads to login and not to the
		// post screen.
		section41().findViewById(R.id.linear_sendTiezi).performClick();
		return AppHost.next(LoginActivity.class);
	}

	static void login(LoginActivity l, String name, String password) {
		type(l, R.id.editText_nameOrEmail, name);
		type(l, R.id.editText_pwd, password);
		submit(l);
	}

	static void register(RegisterActivity r, String name, String password, String again, String email) {
		type(r, R.id.editText_userName, name);
		type(r, R.id.editText_pwd, password);
		type(r, R.id.editText_confirmPwd, again);
		type(r, R.id.editText_email, email);
		submit(r);
	}

	@Test
	public void loginSavesTheUserAndGoesOnToTheNewThread() {
		LoginActivity l = loginScreen();
		login(l, "tester", "654321");
		// A wrong password shows the server's error text and leaves the login screen open.
		waitToast("用户名或密码错误");
		assertFalse(l.isFinishing());
		final List<URI> asked = new ArrayList<URI>();
		ProxySelector phone = ProxySelector.getDefault();
		// Replaces the JVM-wide default selector so every connection made during the next login
		// records its URI; NO_PROXY keeps connections direct.
		ProxySelector.setDefault(new ProxySelector() { // sees each address the app asks for
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		login(l, "tester", "123456");
		SendPostsActivity s = AppHost.next(SendPostsActivity.class);
		// The phone's selector is put back before the assertions, so later code uses it again.
		ProxySelector.setDefault(phone);
		// A successful login makes exactly one request, to the board's API endpoint.
		assertEquals("[http://bbs.forum.example/mapi.php]", asked.toString());
		assertTrue(ShadowToast.showedToast("tester登陆成功,欢迎回来"));
		// After login the screen goes on to a new thread in section 41, passing the section id as
		// fid.
		assertEquals("newSubject 41", s.getIntent().getStringExtra("type") + " " + s.getIntent().getStringExtra("fid"));
		assertTrue(l.isFinishing());
		DBService d = new DBService(l);
		// Name, uid and email are stored from the server's answer, not from the form.
		assertEquals("tester 1 tester@qcfw.example", d.getConfigItem("username") + " " + d.getConfigItem("uid") + " "
				+ d.getConfigItem("email"));
		// The password is not stored as the plain text typed in.
		assertNotEquals("123456", d.getConfigItem("password"));
	}

	@Test
	public void registerFromLoginStoresTheNewUser() {
		LoginActivity l = loginScreen();
		l.findViewById(R.id.textView_goToRegister).performClick();
		RegisterActivity r = AppHost.next(RegisterActivity.class);
		// Going to registration finishes the login screen.
		assertTrue(l.isFinishing());
		register(r, "新车主", "pw1234", "pw1243", "new@qcfw.example");
		// A mismatch is caught before any request, so its toast is read at once without idling.
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		register(r, "新车主", "pw1234", "pw1234", "new@qcfw.example");
		waitToast("新车主注册成功");
		assertTrue(r.isFinishing());
		DBService d = new DBService(r);
		// The new user gets uid 4, which is stored with the name.
		assertEquals("新车主 4", d.getConfigItem("username") + " " + d.getConfigItem("uid"));
		// A server login with the new credentials returns code "1", so the account exists on the
		// server.
		assertEquals("1", UserService.getInstance().userLogin(map("username", "新车主", "password", "pw1234")).getCode());
	}

	@Test
	public void registerErrorCodesShowTheirDescriptions() {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each case is name, password (typed in both password fields), email and expected toast.
		String[][] cases = { { "ab", "x", "a@b.example", "抱歉，您输入的用户名小于 3 个字符，请输入一个较长的用户名" },
				{ "abcdefghijklmnop", "x", "a@b.example", "抱歉，您的用户名超过 15 个字符，请输入一个较短的用户名" },
				{ "a b c", "x", "a@b.example", "用户名包含敏感字符" }, { "admin2", "x", "a@b.example", "用户名包含被系统屏蔽的字符" },
				{ "Tester", "x", "a@b.example", "用户名已存在" }, { "newbie", "x", "a.example", "Email 地址无效" },
				{ "newbie", "x", "a@spam.example", "抱歉，Email 包含不可使用的邮箱域名" },
				{ "newbie", "x", "driver@qcfw.example", "该 Email 地址已被注册" }, { "newbie", "", "a@b.example", " 抱歉，密码空或包含非法字符" } };
		for (String[] c : cases) {
			register(r, c[0], c[1], c[1], c[2]);
			waitToast(c[3]);
		}
		// No error case may finish the screen.
		assertFalse(r.isFinishing());
	}
}
