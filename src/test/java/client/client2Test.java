/*
 * Starts the chat server from stubs once per class, opens client windows the way client2.main
 * does, and drives each through a Member that finds its text areas and buttons by walking the
 * component tree. Each test types into the input area, clicks a labelled button, then polls the
 * chat area, because replies come back asynchronously through the server. After each test, windows
 * still open are made to leave and are disposed.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ChatServer;

/**
 * Opens real chat windows as main() does, against the chat server stand-in, and presses their buttons.
 */
public class client2Test {

	private final List<Member> members = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		// ChatServer.main blocks in its accept loop, so it gets its own thread; daemon status lets
		// the JVM exit when the tests finish.
		Thread server = new Thread(() -> {
			try {
				ChatServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		// Retries 201 times, 50 ms apart (about ten seconds), and rethrows the last failure. Each
		// probe that connects is accepted by the server as a member and leaves once it closes.
		for (int tries = 0;; tries++) {
			try (Socket probe = new Socket("127.0.0.1", 9999)) {
				return;
			} catch (Exception e) {
				if (tries == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@After
	public void leaveAll() {
		for (Member member : members) {
			// Windows already disposed, such as the one closed by the leave test, are skipped so
			// they do not leave twice.
			if (member.window.isDisplayable()) {
				member.leave();
			}
		}
	}

	@Test
	public void chat() throws Exception {
		Member a = open(), b = open();
		a.press("发送", "你好，皮卡丘！");
		b.shows("：你好，皮卡丘！");
		assertTrue(a.msg.getText().contains("你好，皮卡丘！"));
		assertEquals("", a.input.getText());
	}

	@Test
	public void file() throws Exception {
		Member a = open(), b = open();
		// The seeded Random gives the same 5000 bytes on every run. 5000 is 4×1024 + 904, so the
		// last chunk is short, and that short read is how the server's readBody finds the end of
		// the body.
		byte[] data = new byte[5000];
		new Random(2).nextBytes(data);
		File sent = File.createTempFile("sent", ".bin");
		File saved = new File(sent.getPath() + ".saved");
		sent.deleteOnExit();
		saved.deleteOnExit();
		Files.write(sent.toPath(), data);

		a.press("发送文件", sent.getPath());
		a.shows("100% |文件发送成功！");
		b.shows("文件暂存成功！");
		b.press("接收文件", saved.getPath());
		b.shows("文件已保存在[" + saved.getPath() + "]！");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		// With no new file pending, receiving must report that and leave the earlier saved file
		// untouched.
		b.press("接收文件", saved.getPath());
		b.shows("还未有文件发送！");
		assertArrayEquals(data, Files.readAllBytes(saved.toPath())); // the saved file stays

		a.press("发送文件", sent.getPath() + ".missing");
		a.shows("文件读写错误！");
	}

	@Test
	public void leave() throws Exception {
		Member a = open(), b = open();
		a.leave();
		a.shows("已退出聊天室！");
		b.shows("退出聊天室！");
		Thread.sleep(500); // time for a repeated notice to arrive
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one counts the
		// notices even when the notice ends the text.
		assertEquals(1, b.msg.getText().split("退出聊天室！", -1).length - 1);
	}

	// Opens a window as a user does, and waits until it is connected (its buttons have listeners).
	private Member open() throws Exception {
		// The frames are recorded first, so the window that main adds can be told apart from
		// windows opened earlier.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		client2.main(new String[0]);
		for (Frame frame : Frame.getFrames()) {
			if (!before.contains(frame)) {
				Member member = new Member((client2) frame);
				members.add(member);
				for (int tries = 0; member.button("发送").getActionListeners().length == 0; tries++) {
					assertTrue("not connected", tries < 200);
					Thread.sleep(50);
				}
				return member;
			}
		}
		throw new AssertionError("no window opened");
	}

	private static class Member {
		final client2 window;
		final List<Component> parts = new ArrayList<>();
		final JTextArea msg;
		final JTextArea input;

		Member(client2 window) {
			this.window = window;
			collect(window);
			List<JTextArea> areas = new ArrayList<>();
			for (Component part : parts) {
				if (part instanceof JTextArea) {
					areas.add((JTextArea) part);
				}
			}
			// Tree order decides which area is which: the first JTextArea is the chat area and the
			// second is the input.
			msg = areas.get(0);
			input = areas.get(1);
		}

		private void collect(Container container) {
			for (Component part : container.getComponents()) {
				parts.add(part);
				if (part instanceof Container) {
					collect((Container) part);
				}
			}
		}

		AbstractButton button(String text) {
			for (Component part : parts) {
				if (part instanceof AbstractButton && ((AbstractButton) part).getText().equals(text)) {
					return (AbstractButton) part;
				}
			}
			throw new AssertionError("no button " + text);
		}

		void press(String button, String text) {
			input.setText(text);
			button(button).doClick();
		}

		void leave() {
			// Disposing afterwards makes isDisplayable false, so leaveAll skips this member.
			press("退出聊天室", "");
			window.dispose();
		}

		// Waits up to ten seconds for the chat area to show the text.
		void shows(String text) throws InterruptedException {
			for (int tries = 0; !msg.getText().contains(text); tries++) {
				if (tries == 200) {
					fail("expected [" + text + "] in:\n" + msg.getText());
				}
				Thread.sleep(50);
			}
		}
	}
}
