/*
 * Entity is the base type for everything placed on the tile map: an id, a label, a type code, a
 * pixel position, a layer and height cell, and a state. It also holds the client's network codec.
 * handlePacket reads one server message of a given type from a byte array and applies it to shared
 * static state: the Player singleton and its follower list, EntityList, GameScreen.instance,
 * TileMap and EffectManager. buildPacket works the other way, writing a request body from that
 * same state. Each case reads fields in the exact order the payload carries them, so one read too
 * many or too few leaves later fields out of line.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Entity {
	/** 分配的索引值 */
	public long uid;
	/** 名称 */
	public String label;
	/** 类型 */
	public byte type;

	/**
	 * Pixel coordinates in map space; getScreenX and getScreenY turn them into screen coordinates.
	 */
	public int tileX;
	public int tileY;
	public boolean selected;
	/**
	 * Map cell of the entity. It is passed to TileMap.getHeight as the first index, with
	 * heightLevel as the second.
	 */
	public short layer;

	public short iconFrame;
	public short heightLevel;

	/**
	 * Shared starting state value; nothing in this class assigns it to state.
	 */
	public static byte defaultState = 1;
	/** 状态标识 */
	public byte state;
	/** 是否启用 */
	public boolean active = true;

	/** 渲染自身 */
	public void paint(Graphics graphics) {
	}

	/**
	 * Per-frame logic hook; subclasses such as Trail override it, and the base version does
	 * nothing.
	 */
	public void update() {
	}

	public int getScreenX() {
		// Screen X is the pixel X relative to the camera.
		return this.tileX - TileMap.cameraX;
	}

	public int getScreenY() {
		// Lifts the entity by its cell's terrain height and shifts it down by 20 pixels. For
		// example, with tileY 100, cameraY 40, height 2 and heightStep 8, the result is 100 - 40 -
		// 16 + 20 = 64.
		return this.tileY - TileMap.cameraY - TileMap.getHeight(this.layer, this.heightLevel) * TileMap.heightStep + 20;
	}

	/** 按消息类型解析收到的数据 */
	public static void handlePacket(int msgType, byte[] data) throws IOException {
		// The whole payload is wrapped once, and every case below pulls its fields from dis in
		// wire order.
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);

		switch (msgType) {
			// 同步玩家数据 服务->客户端
			case 50335744: {
				// Full player record: it is loaded into the singleton, which becomes the active
				// player, and the screen is then marked ready.
				Player.getInstance().load(dis);
				GameScreen.instance.setPlayer(Player.getInstance());
				GameScreen.instance.setReady(true);
				break;
			}
			// 同步玩家位置 服务->客户端
			case 50335745: {
				Player.getInstance().setPixelPosition(dis.readInt(), dis.readInt());
				// Marks the map for redraw after the player jumps.
				TileMap.dirty = true;
				break;
			}
			// 同步玩家阵营 服务->客户端
			case 50335746: {
				Player.getInstance().faction = dis.readShort();
				Player.getInstance().attackCooldown = dis.readInt();
				Player.getInstance().stepX = dis.readInt();
				EffectManager.addTargetEffect(Player.getInstance(), 25, true);
				break;
			}
			// 同步玩家上限 服务->客户端
			case 50335747: {
				Player.getInstance().maxY = dis.readInt();
				Player.getInstance().limitY = dis.readInt();
				break;
			}
			case 50335748: {
				Player.getInstance().attackCooldown = dis.readInt();
				break;
			}
			// 同步玩家状态 服务->客户端
			case 50335749: {
				Player.getInstance().setState(dis.readByte());
				break;
			}
			case 50335750: {
				Player.getInstance().maxX = dis.readInt();
				break;
			}
			case 50335751: {
				Player.getInstance().limitX = dis.readInt();
				break;
			}
			case 50335753: {
				Player.mode = dis.readByte();
				break;
			}
			// 添加实体 服务->客户端
			case 67112960:
				// A subtype byte picks which kind of entity record follows. Records of an unknown
				// subtype are left unread.
				switch (dis.readByte()) {
					case 0: {
						// Subtype 0 only matters when a follower with the same uid exists. The
						// fresh unit takes over that follower's selection flag and experience,
						// then replaces it in the follower list. These objects are not stored
						// anywhere by this method.
						LevelLoader unit = new LevelLoader();
						unit.load(dis);
						Unit player = Player.getInstance().findById(unit.uid);
						if (player != null) {
							if (player.followerSelected)
								unit.followerSelected = true;
							// 继承经验
							unit.exp = player.exp;
							Player.getInstance().removeById(unit.uid);
							Player.getInstance().addEntity(unit);
						}
						break;
					}
					case 1: {
						// 读取数据
						Marker npc = new Marker();
						npc.readState(dis);
						break;
					}
					case 2: {
						// 读取数据
						NpcAlert alert = new NpcAlert();
						alert.load(dis);
						break;
					}
					case 3: {
						// 读取数据
						MapPlayer player = new MapPlayer();
						player.load(dis);
						break;
					}
					default:
						break;
				}
				break;
			// 移除实体 服务->客户端
			case 67112961: {
				// Clears a unit's pending move and removes its pet along with it, so the pet does
				// not stay on the map without its owner.
				long uid = dis.readLong();
				Entity entity = EntityList.findEntityById(uid);
				if (entity != null) {
					if (entity instanceof Unit) {
						((Unit) entity).clearMoveTask();
						if (((Unit) entity).pet != null)
							EntityList.removeEntity(((Unit) entity).pet);
					}
					EntityList.removeEntity(entity);
				}
				break;
			}
			// 同步实体到指定位置 服务->客户端
			case 67112962: {
				// 读取数据
				long uid = dis.readLong();
				Unit x = (Unit) EntityList.findEntityById(uid);
				if (x != null) {
					// Type 5 units and MapPlayers under direct control ignore server positions.
					if (x.type == 5) {
						return;
					}
					if (x.type == 3 && ((MapPlayer) x).driven) {
						return;
					}

					// Units on the map walk to the new point, while units known only as followers
					// are placed there at once.
					x.moveToPixel(dis.readInt(), dis.readInt());
				} else {
					x = Player.getInstance().findById(uid);
					if (x != null) {
						x.setPixelPosition(dis.readInt(), dis.readInt());
					}
				}
				break;
			}
			// 同步实体阵营 服务->客户端
			case 67112963: {
				// 读取数据
				long uid = dis.readLong();
				Unit x = (Unit) EntityList.findEntityById(uid);
				if (x != null) {
					x.faction = dis.readShort();
					// The visual effect is only added for units that are on the map, not for
					// followers.
					EffectManager.addTargetEffect(x, 99, true);
				} else {
					x = Player.getInstance().findById(uid);
					if (x != null)
						x.faction = dis.readShort();
				}
				break;
			}
			// 同步实体上限 服务->客户端
			case 67112964: {
				// 读取数据
				long uid = dis.readLong();
				Unit x = (Unit) EntityList.findEntityById(uid);
				if (x != null) {
					x.maxY = dis.readInt();
					x.limitY = dis.readInt();
				} else {
					x = Player.getInstance().findById(uid);
					if (x != null) {
						x.maxY = dis.readInt();
						x.limitY = dis.readInt();
					}
				}
				break;
			}
			// 同步实体状态 服务->客户端
			case 67112965: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				// The state byte is read before the null check so that it is consumed whether or
				// not the unit is found.
				byte state = dis.readByte();
				if (x != null) {
					if (x.uid == Player.getInstance().uid && GameScreen.instance.pendingPlayer != null
							&& state == 0) {
						GameScreen.instance.setPlayer(Player.getInstance());
						EffectManager.addTargetEffect(Player.getInstance(), 101, true);
						TileMap.dirty = true;
					}
					x.setState(state);
				}
				break;
			}
			case 67112966: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.maxX = dis.readInt();
				break;
			}
			case 67112967: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.limitX = dis.readInt();
				break;
			}
			// 同步实体选中 服务->客户端
			case 67112968: {
				// 读取数据
				Entity x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.selected = dis.readByte() == 1;
				break;
			}
			// 同步实体招呼语 服务->客户端
			case 67112970: {
				// 读取数据
				NpcAlert x = (NpcAlert) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					// Skips one unused byte, then wraps the greeting to the bubble width.
					// Restarting frameCount shows the bubble from its first frame.
					dis.readByte();
					x.lines = null;
					x.lines = Widget.wrapText(dis.readUTF(), NpcAlert.bubbleWidth,
							Cursor.font);
					x.showing = true;
					x.frameCount = 0;
					x.updateBubbleHeight();
				}
				break;
			}
			// 同步实体外观 服务->客户端
			case 67112971: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.paletteOffsets = GameData.parseCodes(dis.readUTF());
				break;
			}
			// 同步实体副标题 服务->客户端
			case 67112972: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					x.subtitle = dis.readUTF();
					// An empty string from the server clears the subtitle, so null means none.
					if ("".equals(x.subtitle))
						x.subtitle = null;
				}
				break;
			}
			// 同步实体头衔 服务->客户端
			case 67112973: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					x.title = dis.readUTF();
					if ("".equals(x.title))
						x.title = null;
				}
				break;
			}
			// 同步实体步速 服务->客户端
			case 67112974: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					// The step speed is forced even, and the secondary step is half of it. For
					// example, a byte of 7 gives stepSize {6, 3}, while cooldowns keeps {7, 3},
					// because cooldowns[0] is set before the decrement.
					x.stepSize[0] = x.cooldowns[0] = dis.readByte();
					if (x.stepSize[0] % 2 != 0)
						x.stepSize[0]--;
					x.stepSize[1] = x.cooldowns[1] = (byte) (x.stepSize[0] >> 1);
					if (x.stepSize[0] != 0 && x.stepSize[1] != 0)
						TileMap.dirty = true;
				}
				break;
			}
			// 同步实体动画 服务->客户端
			case 67112975: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					// The animation id is read and dropped; a fixed effect is shown instead.
					dis.readShort();
					EffectManager.addTargetEffect(x, 19, true);
				}
				break;
			}
			case 83890176: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.addPopup(dis.readByte(), dis.readInt());
				break;
			}
			case 83890177: {
				// 读取数据
				dis.readLong();
				Player.getInstance().addPopup(dis.readByte(), dis.readInt());
				// 遭受攻击
				if (GameScreen.instance.currentForm != null && GameScreen.underAttack) {
					GameScreen.addNotice("您正在被攻击", 3);
					GameScreen.underAttack = false;
				}
				break;
			}
			case 83890178: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				// Source and target units. The source turns to face the target, and a type 9
				// source starts following it.
				Unit t = (Unit) EntityList.findEntityById(dis.readLong());
				// 角色朝向目标
				if (x != null && t != null) {
					Unit.adjustFacing(x, t);
					if (x.type == 9)
						((PursuitEffect) x).follow(t);
				}
				// 施法动作
				if (x != null) {
					// A type 0 source in state 11 or 12, or a driven MapPlayer, returns before the
					// cast animation and the target effect.
					if (x.type == 0
							&& (x.state == 11 || x.state == 12)) {
						return;
					}
					if (x.type == 3) {
						if (((MapPlayer) x).driven) {
							return;
						}
						// 施法动作
						((MapPlayer) x).trail.setAnimState((byte) 2);
					} else {
						x.setAnimState((byte) 2);
					}
				}
				if (t != null) {
					if (t.active) {
						// A MapPlayer source gives effect 0 on the target; any other source, or
						// none, gives effect 40. The effect is added only if the target is active.
						if (x != null && x.type == 3)
							EffectManager.addTargetEffect(t, 0, true);
						else
							EffectManager.addTargetEffect(t, 40, true);
					}
				}
				break;
			}
			case 83890184: {
				dis.readInt();
				break;
			}
			case 117444608: {
				// Without a skill table the payload is ignored and the screen is only marked
				// ready.
				if (Player.skillTable == null) {
					GameScreen.instance.setReady(true);
					return;
				}
				Player.getInstance().freePoints = Player.getInstance().startFreePoints = dis.readByte();
				dis.readByte();
				// One level byte per known skill, in table order, so the payload must carry
				// exactly getSkills().length of them.
				for (int i = 0, z = Player.getSkills().length; i < z; i++) {
					byte p = dis.readByte();
					Player.getSkills()[i].level = p;
					Player.getSkills()[i].enabled = true;
				}
				Player.getInstance().refreshGroup();
				Player.getInstance().handleActions();
				break;
			}
			// 同步施法对象 服务->客户端
			case 117444609: {
				// 读取数据
				long uidA = dis.readLong();
				long uidB = dis.readLong();
				byte skillId = dis.readByte();
				Unit x = (Unit) EntityList.findEntityById(uidA);
				Unit t = (Unit) EntityList.findEntityById(uidB);
				if (x != null && t != null) {
					// A self-cast puts the effect on the caster. Otherwise the caster turns to the
					// target, which receives the effect.
					if (uidA == uidB) {
						EffectManager.addTargetEffect(x, skillId, true);
					} else {
						Unit.adjustFacing(x, t);
						EffectManager.addTargetEffect(t, skillId, true);
					}
				}
				break;
			}
			case 117444610: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.addEffect(dis.readShort());
				break;
			}
			case 117444611: {
				// 读取数据
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					x.removeEffect(dis.readShort());
				break;
			}
			case 117444612: {
				// The payload is a short length followed by that many bytes, which are passed
				// whole to Player.applyData.
				byte[] mdata = new byte[dis.readShort()];
				dis.readFully(mdata);
				Player.applyData(mdata);
				break;
			}
			// 添加跟随对象 服务->客户端
			case 167776257: {
				// 读取数据
				long uid = dis.readLong();
				Unit x = (Unit) EntityList.findEntityById(uid);
				if (x != null) {
					// Type 4 and type 5 units are never taken on as followers, and units already
					// in the list are not added again.
					if (x.type != 5 && x.type != 4) {
						// 将对象加入跟随列表
						if (Player.getInstance().findById(x.uid) == null)
							Player.getInstance().addEntity(x);
					}
				} else {
					if (Player.getInstance().findById(uid) == null) {
						// 读取数据
						x = new Unit();
						x.uid = uid;
						x.label = dis.readUTF();
						x.maxY = dis.readInt();
						x.limitY = dis.readInt();
						x.maxX = dis.readInt();
						x.limitX = dis.readInt();
						x.faction = dis.readShort();
						x.paletteOffsets = GameData.parseCodes(dis.readUTF());
						Player.getInstance().addEntity(x);
					}
				}
				break;
			}
			// 移除跟随对象 服务->客户端
			case 167776258: {
				Player.getInstance().removeById(dis.readLong());
				break;
			}
			// 清空所有跟随 服务->客户端
			case 167776259:
				Player.getInstance().clearFollowers();
				break;
			// 选中跟随对象 服务->客户端
			case 167776260:
				Player.getInstance().selectById(dis.readLong());
				break;
			// 同步跟随对象经验 服务->客户端
			case 167776261: {
				// 读取数据
				Unit x = Player.getInstance().findById(dis.readLong());
				if (x != null)
					x.exp = dis.readInt();
				break;
			}
			case 167776262: {
				dis.readByte();
				break;
			}
			case 201330688: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					((NpcAlert) x).alertType = dis.readByte();
				break;
			}
			case 201330689:
				// A short count, then that many three-byte points.
				byte[][] points = new byte[dis.readShort()][3];
				for (int i = 0; i < points.length; i++) {
					points[i][0] = dis.readByte();
					points[i][1] = dis.readByte();
					points[i][2] = dis.readByte();
				}
				GameScreen.instance.mapPoints = points;
				break;
			case 251662336:
				Player.getInstance().ownerId = dis.readLong();
				break;
			case 352325632: {
				// A MapPlayer is read from the stream, but an existing map entity with the same
				// uid is used instead, so the loaded copy is dropped.
				GameScreen.instance.pendingPlayer = new MapPlayer();
				GameScreen.instance.pendingPlayer.load(dis);
				Entity found = EntityList.findEntityById(GameScreen.instance.pendingPlayer.uid);
				if (found != null)
					GameScreen.instance.pendingPlayer = (MapPlayer) found;
				GameScreen.instance.setPlayer(GameScreen.instance.pendingPlayer);
				if (Player.getInstance().state == 12) {
					GameScreen.instance.pendingPlayer.driven = true;
				} else {
					GameScreen.instance.pendingPlayer.flagged = true;
					TileMap.dirty = true;
				}
				GameScreen.instance.accept((Form) null);
				EffectManager.addTargetEffect(GameScreen.instance.pendingPlayer, 7, true);
				break;
			}
			case 352325633: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					((MapPlayer) x).setTrailCopies(dis.readByte());
				break;
			}
			case 385880064: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					x.mounted = dis.readBoolean();
					// Mounted units use 66 as the height base; dismounting resets the animation
					// and uses 0. The label offset is cast through byte, so it is kept to the
					// range -128 to 127.
					int offset = 66;
					if (!x.mounted) {
						x.setAnimState((byte) 0);
						offset = 0;
					}
					if (x == Player.getInstance() && Player.getInstance().state != 2) {
						GameScreen.instance.setReady(true);
						GameScreen.instance.accept((Form) null);
						EffectManager.addTargetEffect(x, 100, true);
					}
					x.labelOffset = (short) (byte) (Unit.measureHeight(offset, x.paletteOffsets) + Cursor.lineHeight);
				}
				break;
			}
			case 536875008: {
				long uid = dis.readLong();
				Unit x = (Unit) EntityList.findEntityById(uid);
				if (x == null) {
					// Unknown ids get a new PursuitEffect built from the stream, and the uid is
					// set after construction. Known ids reload their data.
					new PursuitEffect(dis).uid = uid;
					break;
				}
				((PursuitEffect) x).load(dis);
				break;
			}
			case 536875009: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					EffectManager.addTargetEffect(x, 25, true);
				break;
			}
			case 536875010: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					((PursuitEffect) x).target.pet = null;
					EntityList.removeEntity(x);
				}
				break;
			}
			case 536875011: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null)
					((PursuitEffect) x).follow(((PursuitEffect) x).target);
				break;
			}
			case 536875012: {
				Entity x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					x.label = dis.readUTF();
				}
				break;
			}
			case 536875013: {
				Unit x = (Unit) EntityList.findEntityById(dis.readLong());
				if (x != null) {
					((PursuitEffect) x).messages[0] = dis.readUTF();
					((PursuitEffect) x).showLabel = true;
				}
				break;
			}
			default:
				break;
		}
		// These closes are only reached through break; the cases that return leave the streams
		// open.
		dis.close();
		bis.close();
	}

	/**
	 * Returns the request body for msgType. Unknown types, and target-based types with no target
	 * selected, give an empty array.
	 */
	public static byte[] buildPacket(int msgType) throws IOException {
		byte[] p = null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);

		switch (msgType) {
			// 请求玩家坐标移动 玩家->服务端
			case 50331648: {
				dos.writeInt(Player.getInstance().tileX);
				dos.writeInt(Player.getInstance().tileY);
				break;
			}
			case 50331652:
				// Each coordinate is scaled by 30 minus 10, with negatives clamped to 0. For
				// example, tileX 0 gives 0 and tileX 2 gives 50. writeByte keeps only the low
				// eight bits.
				dos.writeByte(Player.getInstance().tileX * 30 - 10 < 0 ? 0
						: Player.getInstance().tileX * 30 - 10);
				dos.writeByte(Player.getInstance().tileY * 30 - 10 < 0 ? 0
						: Player.getInstance().tileY * 30 - 10);
				break;
			case 50331655: {
				int length = GameScreen.instance.options.length;
				// Only options from index 13 onward are sent, so an array of 13 or fewer entries
				// gives an empty body.
				for (int i = 13; i < length; i++)
					dos.writeByte(GameScreen.instance.options[i]);
				break;
			}
			// 选中实体 玩家->服务端
			case 83886080:
				if (EntityList.target != null)
					dos.writeLong(EntityList.target.uid);
				break;
			case 117440512: {
				// The leading byte is the full skill count. An index and new level pair follows
				// only for entries with a positive point delta. Sending this also clears the
				// screen's ready flag.
				dos.writeByte(Player.getSkillCount());
				byte max = Player.getSkillCount();
				for (int i = 0, db; i < max; i++) {
					RecordTable.Entry g = Player.getSkills()[Player.skillPoints[i][0]];
					db = Player.skillPoints[i][1];
					if (db > 0) {
						dos.writeByte(g.index);
						dos.writeByte(g.level + db);
					}
				}
				GameScreen.instance.setReady(false);
				break;
			}
			// 选中实体 玩家->服务端
			case 117440513:
				if (EntityList.target != null) {
					// The action byte is sent only together with a target uid; with no target the
					// body is empty.
					dos.writeByte(Player.getInstance().getAction());
					dos.writeLong(EntityList.target.uid);
				}
				break;
			case 117440516: {
				dos.writeByte(Player.getInstance().getAction());
				break;
			}
			case 201326593: {
				// 选中实体
				if (EntityList.target != null) {
					GameScreen.instance.setReady(false);
					dos.writeLong(EntityList.target.uid);
				}
				break;
			}
			case 352321537: {
				dos.writeInt(GameScreen.instance.player.tileX);
				dos.writeInt(GameScreen.instance.player.tileY);
				break;
			}
			case 352321538: {
				// 选中实体
				if (EntityList.target != null)
					dos.writeLong(EntityList.target.uid);
				break;
			}
			case 352321550:
				dos.writeByte(TileMap.markerIndex);
				break;
			case 536870926: {
				// 选中实体
				if (EntityList.target != null) {
					dos.writeLong(EntityList.target.uid);
				}
				break;
			}
			default:
				break;
		}
		// The bytes are taken from the buffer before the streams are closed.
		p = b.toByteArray();
		dos.close();
		b.close();
		return p;
	}
}
