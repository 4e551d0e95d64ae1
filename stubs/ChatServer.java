package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat room server, which is a separate program that this project lacks. It speaks
 * the client's protocol on port 9999: text lines are relayed to the other members as "name：text",
 * "请求发送文件" + extension line + raw bytes relays a file, and "quit" leaves the room.
 * Start it with: java stubs/ChatServer.java
 */
public class ChatServer {

	private static final List<ChatServer> members = new CopyOnWriteArrayList<>();
	private static int joined = 0;

	private final String name;
	private final InputStream in;
	private final OutputStream out;

	private ChatServer(String name, Socket socket) throws IOException {
		this.name = name;
		this.in = socket.getInputStream();
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(9999);
		System.out.println("聊天室服务器已启动，端口 9999");
		while (true) {
			Socket socket = server.accept();
			ChatServer member = new ChatServer("用户" + (++joined), socket);
			members.add(member);
			new Thread(() -> {
				member.serve();
				members.remove(member);
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				member.relay(member.name + "退出聊天室！", null);
			}).start();
		}
	}

	// Serves the member's lines until "quit" or the end of its stream.
	private void serve() {
		try {
			String line;
			while ((line = readLine()) != null && !line.equals("quit")) {
				if (line.equals("请求发送文件")) {
					readLine();
					relay(name + "：" + line, readBody());
				} else if (!line.contains("退出聊天室！")) {
					relay(name + "：" + line, null);
				}
			}
		} catch (IOException e) {
			System.out.println(name + " 连接中断：" + e.getMessage());
		}
	}

	// Reads one '\n'-ended UTF-8 line byte by byte, so no body bytes are taken with it.
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				return null;
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	// A file body ends as the client's receive loop ends it: full 1024-byte reads go on, a shorter one is the last.
	private byte[] readBody() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int length;
		while ((length = in.read(bytes, 0, bytes.length)) == bytes.length) {
			body.write(bytes, 0, length);
		}
		body.write(bytes, 0, Math.max(length, 0));
		return body.toByteArray();
	}

	// Sends the line, and the file body if any, to every member but this one.
	private void relay(String line, byte[] body) {
		System.out.println(line + (body == null ? "" : " (" + body.length + "B)"));
		for (ChatServer member : members) {
			if (member == this) {
				continue;
			}
			synchronized (member.out) {
				try {
					member.out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					if (body != null) {
						member.out.write(body);
					}
					member.out.flush();
				} catch (IOException e) {
					System.out.println(member.name + " 发送失败：" + e.getMessage());
				}
			}
		}
	}
}
