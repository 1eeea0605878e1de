package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;

/**
 * A plain stand-in for the game's real server (which cannot be had), written from the wire the
 * client defines (unnamed.NetworkConnection, ResourceStore, Entity, TileMap, GameScreen), for
 * running and testing the client. It uses no class of the client.
 *
 * Wire: client frames are a 2-byte length and encrypt(tag:int + body); server frames are a 2-byte
 * length and encrypt(flag:byte + tag:int + body), flag 1 = the rest is zlib. Each side's counter
 * starts at 16364413 per connection. The answer to request 0xTT00000N is 0xTT00100N.
 *
 * Form commands (0x06000000): login:user=U:pwd=P (6..16 characters each, else message 26; then
 * message 22 and the world), worldmap, tank (get in or out), ride:uid, team:uid, friend:uid,
 * revive, die, status (the world updates: skill table, title, subtitle, step size, pet banner,
 * mount, chat line, message code). Anything else gets message 22.
 *
 * Run: java server.GameServer [port]   (default 7777), the client with -Dgame.server=socket://127.0.0.1:port
 */
public final class GameServer implements Runnable
{
	private static final int SEED = 16364413;
	private static final int W = 20;
	private static final int H = 20;
	private static final int TW = 32;			// tile width and height: the /f/p images are 32x16
	private static final int TH = 16;
	private static final byte STEP = 4;
	private static final long HERO = 1;
	private static final long PET = 900;
	private static final String LOOK = "001000000000000000000";	// figure codes, 7 groups (GameData.parseCodes)
	private static final String LOOK2 = "000000000000000000000";
	private static final String[] MAP_NAMES = {"青石镇广场", "幽暗密林"};
	// per map: the tile the units stand around, the portal tile, walls and a raised block {x0, y0, x1, y1}
	private static final int[][] HOME = {{10, 10}, {14, 14}};
	private static final int[][] PORTAL = {{14, 14}, {6, 6}};
	private static final int[][] WALL = {{15, 4, 16, 6}, {4, 14, 5, 16}};
	private static final int[][] HILL = {{3, 13, 5, 16}, {15, 4, 17, 6}};

	private final Socket socket;
	private DataOutputStream out;
	private int sendCounter = SEED;
	private int receiveCounter = SEED;
	private String name = "";
	private int map;
	private int heroX;
	private int heroY;
	private int heroHp;
	private long tank;				// the tank the hero drives, 0 on foot
	private long monster;
	private int monsterHp;
	private int monsters;
	private boolean mounted;

	private GameServer(Socket socket)
	{
		this.socket = socket;
	}

	public static int start(int port)
	{
		try
		{
			final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			Thread acceptor = new Thread()
			{
				public void run()
				{
					try
					{
						for (;;)
						{
							Thread handler = new Thread(new GameServer(server.accept()));
							handler.setDaemon(true);
							handler.start();
						}
					}
					catch (IOException e)
					{
					}
				}
			};
			acceptor.setDaemon(true);
			acceptor.start();
			return server.getLocalPort();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
		System.out.println("stand-in game server on port " + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	public void run()
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			for (;;)
			{
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				byte[] msg = decrypt(frame);
				if (msg == null)
				{
					break;
				}
				try
				{
					handle(new DataInputStream(new ByteArrayInputStream(msg)));
				}
				catch (EOFException e)
				{
					// a request sent without its body (no target): nothing to answer
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	// ---- the cipher (NetworkConnection.encrypt/decrypt) ----

	private static byte key(int counter)
	{
		return (byte) ~(counter % 256);
	}

	private byte[] encrypt(byte[] buf)
	{
		sendCounter = sendCounter + 1 == Integer.MAX_VALUE ? SEED : sendCounter + 1;
		byte k = key(sendCounter);
		byte[] result = new byte[buf.length + 1];
		int sum = 0;
		for (int i = 0; i < buf.length; i++)
		{
			sum += buf[i];
			result[i + 1] = (byte) (~(buf[i] + k) ^ k << 1);
		}
		result[0] = (byte) (~(sum + k) ^ k << 1);
		return result;
	}

	// null when the checksum byte does not match
	private byte[] decrypt(byte[] buf)
	{
		receiveCounter = receiveCounter + 1 == Integer.MAX_VALUE ? SEED : receiveCounter + 1;
		byte k = key(receiveCounter);
		byte[] result = new byte[buf.length - 1];
		int sum = 0;
		for (int i = 1; i < buf.length; i++)
		{
			result[i - 1] = (byte) (~(buf[i] ^ k << 1) - k);
			sum += result[i - 1];
		}
		return (byte) (~(buf[0] ^ k << 1) - k) == (byte) sum ? result : null;
	}

	private static byte[] deflate(byte[] data) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(b))
		{
			z.write(data);
		}
		return b.toByteArray();
	}

	// A message: its id, then each field as DataOutputStream writes it (Long, Integer, Short, Byte,
	// Boolean, String as UTF, byte[] as it is); longer ones go zlib-compressed (flag 1)
	private synchronized void send(int id, Object... fields) throws IOException
	{
		Buf o = new Buf();
		o.writeInt(id);
		for (Object f : fields)
		{
			if (f instanceof Long)
				o.writeLong((Long) f);
			else if (f instanceof Integer)
				o.writeInt((Integer) f);
			else if (f instanceof Short)
				o.writeShort((Short) f);
			else if (f instanceof Byte)
				o.writeByte((Byte) f);
			else if (f instanceof Boolean)
				o.writeBoolean((Boolean) f);
			else if (f instanceof String)
				o.writeUTF((String) f);
			else
				o.write((byte[]) f);
		}
		byte[] plain = o.bytes();
		byte flag = 0;
		if (plain.length > 200)
		{
			plain = deflate(plain);
			flag = 1;
		}
		byte[] frame = new byte[plain.length + 1];
		frame[0] = flag;
		System.arraycopy(plain, 0, frame, 1, plain.length);
		frame = encrypt(frame);
		out.writeShort(frame.length);
		out.write(frame);
		out.flush();
	}

	// ---- requests ----

	private synchronized void handle(DataInputStream in) throws IOException
	{
		switch (in.readInt())
		{
		case 0x06000000:
			command(in.readUTF());
			break;
		case 0x03000000:
			heroX = in.readInt();
			heroY = in.readInt();
			break;
		case 0x07000001:
			hit(HERO, in.readByte(), in.readLong());
			break;
		case 0x15000002:
			hit(tank, (byte) 0, in.readLong());
			break;
		case 0x0C000001:
			talk(in.readLong());
			break;
		case 0x0C000003:
			// auto path: the tile beside the NPC, on this map (numbered as in the map message)
			send(0x0C001001, (short) 1, (byte) (HOME[map][0] + 1), (byte) (HOME[map][1] + 2), (byte) (map + 1));
			send(0x01001000, (byte) 22);
			break;
		case 0x02000004:
			send(0x02001004, world());
			break;
		case 0x02000001:
		case 0x1500000E:
			// the one portal of a map leads to the other map
			enterMap(1 - map, PORTAL[map][0], PORTAL[map][1]);
			break;
		case 0x15000000:
			tank(0);
			break;
		}
		// 0x05000000 (target), 0x15000001 (tank position): taken as they are
	}

	private void command(String text) throws IOException
	{
		String[] parts = text.split(":");
		String arg = parts.length > 1 ? parts[1] : "";
		switch (parts[0])
		{
		case "login":
			login(field(parts, "user="), field(parts, "pwd="));
			break;
		case "worldmap":
			send(0x02001004, world());
			break;
		case "tank":
			tank(0);
			break;
		case "ride":
			tank(Long.parseLong(arg));
			break;
		case "team":
			team(Long.parseLong(arg));
			break;
		case "friend":
			send(0x12001000, (byte) 0, "已发出好友申请 " + arg);
			send(0x01001000, (byte) 22);
			break;
		case "status":
			status();
			break;
		case "die":
			send(0x01001000, (byte) 22);
			send(0x05001002, (long) (map + 1) * 100 + 2, HERO);
			send(0x05001001, HERO, (byte) 3, heroHp);
			heroDown();
			break;
		case "revive":
			heroHp = 100;
			send(0x03001003, heroHp, 50);
			send(0x03001005, (byte) 0);
			break;
		default:
			send(0x01001000, (byte) 22);
		}
	}

	// the first value of "key=value" among the parts (inputs come before any label)
	private static String field(String[] parts, String key)
	{
		for (int i = 1; i < parts.length; i++)
		{
			if (parts[i].startsWith(key))
			{
				return parts[i].substring(key.length());
			}
		}
		return "";
	}

	private void login(String user, String pwd) throws IOException
	{
		if (user.length() < 6 || user.length() > 16 || pwd.length() < 6 || pwd.length() > 16)
		{
			send(0x01001000, (byte) 26);
			return;
		}
		send(0x01001000, (byte) 22);
		name = user;
		heroHp = 100;
		tank = 0;
		mounted = false;
		enterMap(0, HOME[0][0], HOME[0][1]);
	}

	// ---- maps ----

	private static int px(int x, int y)
	{
		return (TW * (x - y) >> 1) + (TW * H >> 1);
	}

	private static int py(int x, int y)
	{
		return (TH * (x + y) >> 1) + (TH >> 1);
	}

	private static boolean inside(int[] r, int x, int y)
	{
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	// the map blob: name, sizes, then per column x and row y a tile short (id, bit 14 walkable, bit 15 flat ground
	// that the map view keeps drawn) and a height byte
	private static byte[] mapData(int m) throws IOException
	{
		Buf o = new Buf();
		o.writeUTF(MAP_NAMES[m]);
		o.writeInt(W);
		o.writeInt(H);
		o.writeInt(TW);
		o.writeInt(TH);
		o.writeInt(4);
		for (int x = 0; x < W; x++)
		{
			for (int y = 0; y < H; y++)
			{
				boolean wall = x == 0 || y == 0 || x == W - 1 || y == H - 1 || inside(WALL[m], x, y);
				boolean hill = inside(HILL[m], x, y);
				o.writeShort(wall ? 3 : (hill ? 2 - m : 1 + m | 0x8000) | 0x4000);
				o.writeByte(hill ? m + 1 : 0);
			}
		}
		return deflate(o.bytes());
	}

	// Map info, the map, the hero (after the map: the client places it on the map's tiles), the units.
	// The hero stands at tile (x, y).
	private void enterMap(int m, int x, int y) throws IOException
	{
		map = m;
		heroX = px(x, y);
		heroY = py(x, y);
		send(0x02001001, "", MAP_NAMES[m], "", heroX, heroY - 20, m, 0);
		byte[] blob = mapData(m);
		send(0x02001000, MAP_NAMES[m], (byte) 0, (byte) (m + 1), (byte) 1, PORTAL[m][0], PORTAL[m][1],
				MAP_NAMES[1 - m], blob.length, blob);
		send(0x03001000, HERO, heroX, heroY, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 1, name,
				heroHp, 50, 100, 50, (byte) (tank != 0 ? 12 : 0), STEP, (byte) 0, LOOK);
		send(0x03001002, (short) 1, 800, 0);
		units();
		if (tank != 0)
		{
			sendTank(heroX, heroY);
		}
		send(0x02001002);
	}

	// another player, an NPC, a marker, the portal's marker, a tank to ride and a monster
	private void units() throws IOException
	{
		int x = HOME[map][0];
		int y = HOME[map][1];
		long base = (map + 1) * 100;
		send(0x04001000, (byte) 0, base + 1, px(x - 2, y), py(x - 2, y), (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(short) 1, "路人甲", 100, 50, 100, 50, (byte) 0, STEP, (byte) 0, LOOK2);
		send(0x04001000, (byte) 2, base + 2, px(x, y + 2), py(x, y + 2), (byte) 0, (short) 1, "村长",
				(short) 1100, 100, 0, 100, 0, (byte) 0, STEP, (byte) 1);
		send(0x04001000, (byte) 1, base + 3, px(x + 1, y - 2), py(x + 1, y - 2), (byte) 0, "宝箱",
				(short) 20, "FFFF00");
		int[] p = PORTAL[map];
		send(0x04001000, (byte) 1, base + 4, px(p[0], p[1]), py(p[0], p[1]), (byte) 0, MAP_NAMES[1 - map],
				(short) 21, "00FFFF");
		send(0x04001000, (byte) 3, base + 5, px(x - 2, y - 2), py(x - 2, y - 2), (byte) 0, (byte) 0, (short) 1,
				"战车", (short) 0, 200, 0, 200, 0, (byte) 6);
		spawnMonster();
	}

	private void spawnMonster() throws IOException
	{
		int x = HOME[map][0] + 2;
		int y = HOME[map][1];
		monster = 1000 + ++monsters;
		monsterHp = 36;
		send(0x04001000, (byte) 0, monster, px(x, y), py(x, y), (byte) 1, (byte) 1, (byte) 0, (byte) 0, (short) 2,
				"野狼", monsterHp, 0, 36, 0, (byte) 0, STEP, (byte) 0, "002000000000000000000");
	}

	// level 0 the world's regions, level n+1 region n's nodes; the hero's maps are nodes 0 and 1 of region 0
	private static byte[] world() throws IOException
	{
		String[][] names = {
			{"青石镇", "落日荒原", "风暴峡谷"},
			{MAP_NAMES[0], MAP_NAMES[1], "码头"},
			{"荒原入口", "营地"},
			{"峡谷口", "风暴之眼"}};
		Buf o = new Buf();
		o.writeByte(names.length);
		for (int level = 0; level < names.length; level++)
		{
			int count = names[level].length;
			o.writeShort(count);
			for (int n = 0; n < count; n++)
			{
				o.writeUTF(names[level][n]);
				o.writeByte(n);
				o.writeShort(30 + n * 50);
				o.writeShort(40 + n % 2 * 40);
				o.writeByte(level > 0 && n == count - 1 ? 1 : 0);	// 1: leads on to another region
			}
			o.writeShort(count - 1);
			for (int n = 1; n < count; n++)
			{
				o.writeShort(30 + (n - 1) * 50);
				o.writeShort(40 + (n - 1) % 2 * 40);
				o.writeShort(30 + n * 50);
				o.writeShort(40 + n % 2 * 40);
			}
		}
		return o.bytes();
	}

	// ---- fights, talk, tank ----

	// 12 damage a hit; the monster (36) dies on the third, is removed and comes back; on foot it hits back for 8
	private void hit(long attacker, byte skill, final long target) throws IOException
	{
		if (target != monster || monsterHp <= 0)
		{
			return;
		}
		monsterHp -= 12;
		send(0x05001002, attacker, target);
		if (skill != 0)
		{
			send(0x07001001, attacker, target, skill);
		}
		send(0x05001000, target, (byte) (monsterHp <= 0 ? 3 : 0), 12);
		send(0x04001004, target, Math.max(monsterHp, 0), 0);
		if (monsterHp <= 0)
		{
			send(0x04001005, target, (byte) 2);
			final int onMap = map;
			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(1500L);
						send(0x04001001, target);
						Thread.sleep(3000L);
						synchronized (GameServer.this)
						{
							if (map == onMap && monster == target)
							{
								spawnMonster();
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}.start();
			return;
		}
		if (attacker == HERO)
		{
			heroHp -= 8;
			send(0x05001002, target, HERO);
			send(0x05001001, HERO, (byte) 0, 8);
			if (heroHp <= 0)
			{
				heroDown();
			}
			else
			{
				send(0x03001003, heroHp, 50);
			}
		}
	}

	// state 2: the client opens /xml/deathatn.xml, whose "revive" brings the hero back
	private void heroDown() throws IOException
	{
		heroHp = 0;
		send(0x03001003, 0, 50);
		send(0x03001005, (byte) 2);
	}

	private void talk(long npc) throws IOException
	{
		send(0x0400100A, npc, (byte) 0, name + "，最近野狼出没，多加小心。");
		send(0x0C001000, npc, (byte) 3);
		send(0x06001000, "<form nm=\"npc\" tl=\"村长\"><a>村长：要帮忙吗？</a><br/>"
				+ "<a cmd=\"status\" hk=\"1\">.领取奖励</a><br/>"
				+ "<a cmd=\"die\" hk=\"2\">.切磋</a><br/>"
				+ "<a cmd=\"s\" hk=\"3\">.离开</a></form>");
	}

	// get into a tank (uid 0: a new one where the hero stands), or out of the one driven
	private void tank(long uid) throws IOException
	{
		if (tank != 0)
		{
			send(0x04001005, HERO, (byte) 0);
			send(0x04001001, tank);
			tank = 0;
			send(0x01001000, (byte) 22);
			return;
		}
		tank = uid != 0 ? uid : 999;
		send(0x03001005, (byte) 12);
		sendTank(heroX, heroY);
	}

	private void sendTank(int x, int y) throws IOException
	{
		send(0x15001000, tank, x, y, (byte) 0, (byte) 0, (short) 1, "战车", (short) 0, 200, 0, 200, 0, (byte) 6);
		send(0x15001001, tank, (byte) 2);
	}

	// ---- world updates ----

	private void team(long uid) throws IOException
	{
		send(0x0A001003);
		send(0x0A001001, uid, "路人甲", 100, 50, 100, 50, (short) 1, LOOK2);
		send(0x0A001001, 901L, "远方的队友", 80, 40, 100, 50, (short) 1, LOOK2);
		send(0x0A001004, uid);
		send(0x0A001005, uid, 1200);
		send(0x0F001000, uid);
		send(0x12001000, (byte) 1, "路人甲 加入了队伍");
		send(0x01001000, (byte) 22);
	}

	// the skill table and its levels, title, subtitle, step size, the pet's banner, mount on/off, a chat line
	private void status() throws IOException
	{
		String[] skills = {"重击", "旋风斩", "治疗"};
		Buf o = new Buf();
		o.writeByte(skills.length);
		for (int i = 0; i < skills.length; i++)
		{
			o.writeUTF(Integer.toString(i + 1));
			o.writeUTF(skills[i]);
			o.write(new byte[] {(byte) (i == 2 ? 1 : 0), 0, (byte) i, (byte) (i == 1 ? 0 : -1), (byte) i, 0, 1});
			o.writeShort(10 * (i + 1));
			o.write(new byte[] {0, 0, 1});
			o.writeShort(0);
			o.writeShort(1);
			o.writeShort(9);
		}
		byte[] table = o.bytes();
		send(0x07001004, (short) table.length, table);
		send(0x07001000, (byte) 2, (byte) 0, (byte) 2, (byte) 1, (byte) 1);
		send(0x0400100D, HERO, "勇士");
		send(0x0400100C, HERO, "新手");
		send(0x0400100E, HERO, (byte) 6);
		send(0x20001000, PET, HERO, (short) 1, "小狼", (short) 1001, 0x55FF55);
		send(0x20001005, PET, "汪！");
		mounted = !mounted;
		send(0x17001000, HERO, mounted);
		send(0x12001000, (byte) 5, "获得称号：勇士");
		send(0x01001000, (byte) 22);
	}

	// a DataOutputStream over its own byte buffer
	private static final class Buf extends DataOutputStream
	{
		Buf()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
