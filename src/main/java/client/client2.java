/*
 * A Swing chat client that connects to a server on the local machine and exchanges UTF-8 text
 * lines with it. A background thread opens the socket, then a reader thread shows each incoming
 * line and, on a file-request line, saves the bytes that follow into a fixed temp file. Buttons
 * wired after the connection succeeds send text, upload a file as a request line plus a type line
 * followed by raw bytes, copy the temp file to a chosen path, or send "quit" and close the socket.
 * All listeners and the reader share one socket and one buffered writer.
 */
package client;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class client2 extends JFrame {
	private static final long serialVersionUID = 1135866523298055945L;
	
	JFrame frame = this;
	
	/**
	 * Each text area is added and then wrapped in a scroll pane; a component has one parent, so
	 * the area moves into the pane's viewport, and the flow layout shows only the panes.
	 */
	public client2() {
		setAttb();
		JLabel title = new JLabel("欢迎来到PikaPika聊天室！");
		add(title);
		JTextArea msg = new JTextArea(15, 39);
		add(msg);
		JScrollPane scroll = new JScrollPane(msg);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scroll);
		JTextArea input = new JTextArea(7, 39);
		add(input);
		JScrollPane scroll2 = new JScrollPane(input);
		scroll2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scroll2);
		JButton send = new JButton("发送");
		add(send);
		JButton sendFile = new JButton("发送文件");
		add(sendFile);
		JButton acpFile = new JButton("接收文件");
		add(acpFile);
		JButton disconnect = new JButton("退出聊天室");
		add(disconnect);
		
		// Networking runs on its own thread so the constructor returns without waiting for the
		// connection; the buttons get listeners only after it succeeds.
		new connect(msg, input, send, disconnect, sendFile, acpFile).start();

	}
	
	private class connect extends Thread{

		private JTextArea msg;
		private JTextArea input;
		private JButton send; 
		private JButton disconnect;
		private JButton sendFile;
		private JButton acpFile;

		public connect(JTextArea msg, JTextArea input, JButton send,
				JButton disconnect, JButton sendFile, JButton acpFile) {
			super();
			this.msg = msg;
			this.input = input;
			this.send = send;
			this.disconnect = disconnect;
			this.sendFile = sendFile;
			this.acpFile = acpFile;
		}

		@Override
		public void run() {
			try {
				// The constructor blocks until the connection is made or refused; a refusal goes
				// to the catch at the end of run, and no button listeners are added.
				Socket socket = new Socket("127.0.0.1", 9999);				
				// This writer is shared by the reader thread and all button listeners. Outgoing
				// text is encoded as UTF-8, as incoming text is decoded.
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				new Thread(new Runnable() {
					@Override
					public void run() {
						DataInputStream reader = null;
						try {
							// Lines and file bytes are read from this one buffered stream, so no file
							// bytes are left in a text decoder's buffer. readLine keeps each byte as
							// one char, and the line is then decoded as UTF-8.
							reader = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
							String str = null;
							// The loop ends when the server closes its side, or when the quit
							// button closes the socket and readLine throws.
							while((str = reader.readLine()) != null){
								str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
								msg.append(str + "\n");
								// A line containing the leave notice is written back to the server
								// unchanged, on the event thread, where the buttons write, so the
								// two never interleave on the shared writer.
								if (str.contains("退出聊天室！")) {
									String notice = str;
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											try {
												bufferedWriter.write(notice);
												bufferedWriter.write("\n");
												bufferedWriter.flush();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
								}else {
									// The text after the last full-width colon is the request, so
									// "name：请求发送文件" yields the request marker; a line without that
									// colon is compared whole.
									String[] parts = str.split("：");
									String request = parts[parts.length - 1];
									if(request.equals("请求发送文件")){
									    try {
									        // The parent folder is created first so the temp file
									        // can be opened even on first use.
									        File file = new File("D://atmp/acptmp.txt");
									        file.getParentFile().mkdirs();
											if(!file.exists()){
										        file.createNewFile();
										    }
										    FileOutputStream writer = new FileOutputStream(file);
										    // The file body is read from the same stream as the lines
										    // into the fixed temp file, overwriting any earlier
										    // upload.
										    byte[] bytes = new byte[1024];
										    int length = 0;
										    // full 1024-byte reads continue the file; a shorter read is taken as the last packet
										    while ((length = reader.read(bytes, 0, bytes.length)) == bytes.length) {
												writer.write(bytes, 0, length);
												writer.flush();				
										    }
										    // The size of the final short read is printed for
										    // diagnosis; -1 means the stream ended first.
										    System.out.println("最后数据包大小：" + length + "B");
										    // a stream that ends within the file leaves it cut short
										    if (length == -1) {
										    	throw new EOFException();
										    }
										    writer.write(bytes, 0, length);
										    writer.flush();				
										    writer.close();
										    msg.append("文件暂存成功！...");
										    msg.append("请选择接收文件或忽视...\n");
									        
									    } catch (IOException e) {       
									        msg.append("文件读写错误！\n");
									    }
								    }
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}				
				}).start();
				
				// Typed text is shown locally and sent with a single line terminator, so text
				// containing newlines reaches the server as several lines.
				ActionListener listener = new ActionListener(){
					public void actionPerformed(ActionEvent event){
						String str = input.getText();
						msg.append(str + "\r\n");
						msg.setLineWrap(true);
						input.setText("");
						try {
							bufferedWriter.write(str);
							bufferedWriter.write("\n");
							bufferedWriter.flush();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				};
				send.addActionListener(listener);

				ActionListener reqFile = new ActionListener(){
					public void actionPerformed(ActionEvent event){
						msg.append("文件[");
						String str = input.getText();
						msg.append(str + "]发送中...\r\n");
						msg.setLineWrap(true);
						input.setText("");
						// The source is opened before anything is sent, so a bad path fails into
						// the catch without the server seeing a request line.
						try (FileInputStream reader = new FileInputStream(str)) {
						    File file = new File(str);
						    // The type is the text after the last dot: "docs/a.txt" gives "txt"; a
						    // path without a dot is sent whole.
						    String[] tmp = str.split("\\.");
						    String type = tmp[tmp.length-1];
							bufferedWriter.write("请求发送文件");
							bufferedWriter.write("\n");
							bufferedWriter.flush();
							bufferedWriter.write(type);
							bufferedWriter.write("\n");
							bufferedWriter.flush();
							// The writer was flushed just before, so the raw bytes written
							// straight to the socket stream follow the two header lines in order.
							DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
							byte[] bytes = new byte[1024];
							int length = 0;
							long progress = 0;
							while ((length = reader.read(bytes, 0, bytes.length)) != -1) {
								dos.write(bytes, 0 , length);
								dos.flush();
								progress += length;	
								// Progress is integer percent of the file size: a 2500-byte file
								// read as 1024, 1024 and 452 bytes shows 40%, 81% and 100%; an
								// empty file never enters the loop, so no division by zero occurs.
								msg.append("| " + (100 * progress / file.length()) + "% |");
							}
							msg.append("文件发送成功！\n");
						} catch (IOException e) {
							msg.append("文件读写错误！\n");
							e.printStackTrace();
						} 
					}
				};
				sendFile.addActionListener(reqFile);
				
				ActionListener repFile = new ActionListener(){
					public void actionPerformed(ActionEvent event){
						// The input box holds the destination path for the stored file.
						String str = input.getText();
				        input.setText("");
				    	FileInputStream in = null;       
				    	FileOutputStream out = null;  
				        try {    
					    	// Opening the missing temp file throws FileNotFoundException, which is
					    	// reported as no file sent yet.
					    	File tmpFile = new File("D://atmp/acptmp.txt");
					    	File newFile = new File(str);
				        	in = new FileInputStream(tmpFile);
					    	// An existing file at the target path is replaced once a file is held.
					    	if(newFile.exists()){
					    		newFile.delete();
					    	}
				        	out = new FileOutputStream(newFile);    
				        	byte[] buffer = new byte[1024 * 5];    
				        	int size;    
				        	while((size = in.read(buffer))!=-1){    
				        		out.write(buffer,0,size);  
				        		out.flush();
				        	}    
				        	try {   
				        		out.close();
				        		in.close();
				        		// The temp file is removed once copied and closed, so a second
				        		// accept hits the not-yet-sent branch below.
				        		tmpFile.delete();
					        	msg.append("文件已保存在[" + str + "]！\n");
				        	} catch (IOException e) {    
				        		e.printStackTrace();    
				        	}    
				        } catch (FileNotFoundException e) {   
				        	msg.append("还未有文件发送！\n");
				        	e.printStackTrace();    
				        } catch (IOException e) {    
				        	e.printStackTrace();    
				        }       
					}
				};
				acpFile.addActionListener(repFile);
				
				// The server is told "quit" before the socket is closed, and closing it makes the
				// reader thread's readLine fail and end.
				ActionListener exit = new ActionListener(){
					public void actionPerformed(ActionEvent event){
						msg.append("已退出聊天室！\n");
						msg.setLineWrap(true);
						try {
							bufferedWriter.write("quit");
							bufferedWriter.write("\n");
							bufferedWriter.flush();
							socket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				};
				disconnect.addActionListener(exit);
				
			} catch (IOException e) { 
				msg.append("连接服务器失败！\n");
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Sizes the window and centres it on the screen.
	 */
	private void setAttb(){
		this.setTitle("Chatting Room 2.0.0");
		this.setSize(460, 520);
		this.setLayout(new FlowLayout());			
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		// The clamping only changes the size used for the position, since the window is not
		// resized again; a window taller or wider than the screen is placed at 0 on that axis.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// Shifting right by one halves the gap: a 1920x1080 screen and a 460x520 window give the
		// position (730, 280).
		this.setLocation((screenSize.width - frameSize.width ) >> 1, (screenSize.height - frameSize.height) >> 1);
	}
	
	public static void main(String[] args) throws FileNotFoundException {
		client2 cc = new client2();
		
		// The connection thread has already started in the constructor, so messages may be
		// appended before the window appears.
		cc.setVisible(true);

	}

}
