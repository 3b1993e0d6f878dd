/*
 * The bag side of the game server stand-in: each role's items, worn equipment, active pet and
 * bag capacity, written into the player record of reply 8/10 and changed by the item ops. A new
 * role starts with a loyal pet (小狼, which fights beside it in BattleStandIn) and a pet skill book,
 * so the pet's item use, book and battle command are a player's from the start.
 *
 * Written from the client's own code (first commit): the item records as Combatant.readItem reads
 * them, the pet record as Combatant.readFields reads it; op 33 as GameScreen.sendItemRequest builds
 * it, op 70 as GameScreen2.sendItemTable, op 101 as GameScreen2.sendSimpleCommand and op -117 as
 * GameScreen2.sendPair; replies 71, 94 and 102 as GameScreen2.processPackets reads them.
 *
 *   33 use (action 1 self, 3 pet) / discard (action 2) -> nothing, or -1 when refused |
 *   70 nine worn slots (id, subId) -> 71, or -1 (the client rolls the slots back) |
 *   101 item description -> 102 (b 0, s text) | -117 pet learns a book -> 94 (block 2: the book -1;
 *   block 8: the pet with the skill)
 * Refusals are drawn on one line (task 21 draws the equip refusal unwrapped), so they name no item
 * and keep within the client's 128 px box.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BagStandIn
{
    /** One item, in the fields of the client's record of its type (0, 1, 2 or 3). */
    public static final class Item
    {
        public final int type;
        public final int id;
        public int subId;
        public final String name;
        public int price;
        public int count = 1;
        /** type 0: recover kind (0 HP, 1 MP, 2 both) and amount; -1 when not usable */
        public int recoverKind = -1;
        public int recoverAmount;
        /** type 2: the flag bit 0 (a usable item or a pet book) */
        public boolean flagged;
        /** type 3 */
        public int requiredLevel, quality, slot, maxDur, dur;
        public short[] attrs = new short[0];
        /** what op 101 answers (types 0 and 2) */
        public String text = "";

        Item(int type, int id, String name)
        {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        void write(DataOutputStream d) throws IOException
        {
            switch (type)
            {
                case 0:
                    d.writeByte(id);
                    d.writeInt(price);
                    d.writeUTF(name);
                    d.writeByte(recoverKind >= 0 ? 1 : 0);
                    if (recoverKind >= 0)
                    {
                        d.writeByte(recoverKind);
                        d.writeInt(recoverAmount);
                    }
                    d.writeByte(count);
                    break;
                case 1:
                    d.writeUTF(name);
                    d.writeByte(count);
                    break;
                case 2:
                    d.writeInt(id);
                    d.writeInt(price);
                    d.writeUTF(name);
                    d.writeByte(flagged ? 1 : 0);
                    d.writeByte(count);
                    break;
                default:
                    d.writeInt(id);
                    d.writeInt(subId);
                    d.writeUTF(name);
                    d.writeByte(0);
                    d.writeByte(requiredLevel);
                    d.writeByte(quality);
                    d.writeByte(slot);
                    d.writeShort(maxDur);
                    d.writeShort(dur);
                    d.writeInt(price);
                    d.writeByte(0); // flags: not bound
                    d.writeByte(0);
                    d.writeByte(attrs.length / 2);
                    for (int k = 0; k < attrs.length; k += 2)
                    {
                        d.writeByte(attrs[k]);
                        d.writeShort(attrs[k + 1]);
                    }
                    d.writeInt(0xFFFFFF);
                    d.writeUTF("");
                    break;
            }
        }
    }

    /** The active pet. */
    public static final class Pet
    {
        public final int uid;
        public final String name;
        public short level = 1;
        public final short[] stats = { 5, 5, 5, 5 };
        public int hp, mp;
        public final List<Short> skills = new ArrayList<Short>();

        public Pet(int uid, String name, int hp, int mp)
        {
            this.hp = hp;
            this.mp = mp;
            this.uid = uid;
            this.name = name;
        }

        /** The client's formula (Combatant.initStats) for max HP. */
        int maxHp()
        {
            int s = 4 * stats[2] + stats[0] + stats[3] / 2 + stats[1];
            return s * s / 200 + 2 * stats[2] + 50;
        }

        int maxMp()
        {
            int s = stats[2] + 2 * stats[3];
            return s * s / 100 + stats[3] + 50;
        }
    }

    /** What the server keeps about one role's bag. */
    public static final class Bag
    {
        /** carried items in the order they were gained (worn pieces are not here) */
        public final List<Item> items = new ArrayList<Item>();
        /** worn equipment by slot 0..8 */
        public final Item[] worn = new Item[9];
        public Pet pet;
        /** how many items the bag holds (the record's capacity field) */
        public int capacity = 20;
        /** op 101 requests answered */
        public int descriptions;

        public synchronized Item find(int type, int id, int subId, String name)
        {
            for (Item it : items)
            {
                if (it.type == type && (type == 1 ? it.name.equals(name) : it.id == id && (type != 3 || it.subId == subId)))
                {
                    return it;
                }
            }
            return null;
        }

        public synchronized int count()
        {
            return items.size();
        }
    }

    private static final Map<GameStandIn.Role, Bag> BAGS = Collections.synchronizedMap(new WeakHashMap<GameStandIn.Role, Bag>());

    private BagStandIn() {}

    /**
     * The role's bag; a new role starts with a potion, a material stack, equipment, a pet skill
     * book and a loyal pet (its focus pet, fighting beside it, uid role id * 10 + 1).
     */
    public static Bag bag(GameStandIn.Role r)
    {
        synchronized (BAGS)
        {
            Bag b = BAGS.get(r);
            if (b == null)
            {
                b = kit();
                b.pet = new Pet(r.id * 10 + 1, "小狼", 0, 0);
                b.pet.hp = b.pet.maxHp();
                b.pet.mp = b.pet.maxMp();
                BAGS.put(r, b);
            }
            return b;
        }
    }

    static Bag kit()
    {
        Bag b = new Bag();
        Item potion = new Item(0, 1, "小红药");
        potion.price = 10;
        potion.count = 5;
        potion.recoverKind = 0;
        potion.recoverAmount = 50;
        b.items.add(potion);
        Item ore = new Item(0, 15, ""); // the client names ids from 15 on itself (铜矿石)
        ore.price = 2;
        ore.count = 20;
        ore.text = "铜矿石，可以炼成铜锭";
        b.items.add(ore);
        Item book = new Item(2, 580001, "技能书:撕咬");
        book.price = 30;
        book.flagged = true;
        book.text = "宠物阅读后学会撕咬";
        b.items.add(book);
        b.items.add(new Item(1, 0, "村长的信"));
        b.items.add(piece(3001, "铁剑", 7, 1, 100, new short[] { 30, 0, 21, 12, 22, 8, 5, 3 }));
        b.items.add(piece(3002, "精钢头盔", 0, 10, 80, new short[] { 20, 6, 1, 2 }));
        b.items.add(piece(3003, "皮甲", 2, 1, 60, new short[] { 20, 5 }));
        Item shield = piece(3004, "破旧的盾牌", 8, 1, 50, new short[] { 20, 2 });
        shield.dur = 0;
        b.items.add(shield);
        b.worn[2] = piece(3005, "布衣", 2, 1, 40, new short[] { 20, 2, 1, 1 });
        return b;
    }

    private static int nextSubId = 1;

    static Item piece(int id, String name, int slot, int level, int dur, short[] attrs)
    {
        Item it = new Item(3, id, name);
        it.subId = nextSubId++;
        it.slot = slot;
        it.requiredLevel = level;
        it.quality = 1;
        it.maxDur = dur;
        it.dur = dur;
        it.price = dur / 2;
        it.attrs = attrs;
        return it;
    }

    /** The record's item part: h worn, worn x item3, then h n x item0, item2, item1, item3. */
    static void writeItems(DataOutputStream d, GameStandIn.Role r) throws IOException
    {
        Bag b = bag(r);
        synchronized (b)
        {
            int worn = 0;
            for (Item it : b.worn)
            {
                worn += it == null ? 0 : 1;
            }
            d.writeShort(worn);
            for (Item it : b.worn)
            {
                if (it != null)
                {
                    it.write(d);
                }
            }
            int[] order = { 0, 2, 1, 3 };
            for (int t : order)
            {
                int n = 0;
                for (Item it : b.items)
                {
                    n += it.type == t ? 1 : 0;
                }
                d.writeShort(n);
                for (Item it : b.items)
                {
                    if (it.type == t)
                    {
                        it.write(d);
                    }
                }
            }
        }
    }

    /** The record's pet part: b n x pet record, i active pet uid. */
    static void writePets(DataOutputStream d, GameStandIn.Role r) throws IOException
    {
        Pet p = bag(r).pet;
        d.writeByte(p == null ? 0 : 1);
        if (p != null)
        {
            writePet(d, p);
        }
        d.writeInt(p == null ? 0 : p.uid);
    }

    static void writePet(DataOutputStream d, Pet p) throws IOException
    {
        d.writeInt(0);
        d.writeInt(p.uid);
        d.writeUTF(p.name);
        d.writeByte(1); // pet type
        d.writeBoolean(false);
        d.writeShort(p.level);
        d.writeInt(0); // exp
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(100); // loyalty
        for (short s : p.stats)
        {
            d.writeShort(s);
        }
        d.writeInt(p.hp);
        d.writeInt(p.mp);
        d.writeByte(p.skills.size());
        for (Short s : p.skills)
        {
            d.writeShort(s);
        }
    }

    // ------------------------------------------------------------------ ops

    /** Handles ops 33, 70, 101 and -117 for the session's role. */
    static void dispatch(GameStandIn.Session s, Wire.In p) throws IOException
    {
        if (s.role == null)
        {
            s.send(p.requestId, GameStandIn.error("Not in the game"));
            return;
        }
        Bag b = bag(s.role);
        String refusal;
        synchronized (b)
        {
            switch (p.command)
            {
                case 33:
                    refusal = onItem(b, p);
                    break;
                case 70:
                    refusal = onEquip(b, s.role, p.ints());
                    break;
                case 101:
                    refusal = onDescribe(s, b, p);
                    break;
                default:
                    refusal = onLearn(s, b, p);
                    break;
            }
        }
        if (refusal != null)
        {
            s.send(p.requestId, GameStandIn.error(refusal));
        }
        else if (p.command == 70)
        {
            s.send(p.requestId, new Wire.Out(71));
        }
    }

    /** op 33: b action (1 self, 3 pet, 2 discard), b type, then i id, i amount | s name, i amount | i id, i subId. */
    static String onItem(Bag b, Wire.In p)
    {
        byte action = p.b();
        byte type = p.b();
        int id = 0, amount, subId = 0;
        String name = null;
        if (type == 1)
        {
            name = p.s();
            amount = p.i();
        }
        else
        {
            id = p.i();
            int second = p.i();
            amount = type == 3 ? 1 : second;
            subId = type == 3 ? second : 0;
        }
        Item it = b.find(type, id, subId, name);
        if (it == null)
        {
            return "没有这个物品";
        }
        if (amount < 1 || amount > it.count)
        {
            return "只有" + it.count + "个";
        }
        if (action == 1 || action == 3)
        {
            if (it.type != 0 || it.recoverKind < 0)
            {
                return "这个物品不能使用";
            }
            if (action == 3)
            {
                if (b.pet == null)
                {
                    return "没有出战的宠物";
                }
                if (it.recoverKind != 1)
                {
                    b.pet.hp = Math.min(b.pet.maxHp(), b.pet.hp + it.recoverAmount);
                }
                if (it.recoverKind != 0)
                {
                    b.pet.mp = Math.min(b.pet.maxMp(), b.pet.mp + it.recoverAmount);
                }
            }
        }
        else if (action != 2)
        {
            return "未知的操作" + action;
        }
        it.count -= amount;
        if (it.count <= 0)
        {
            b.items.remove(it);
        }
        return null;
    }

    /** op 70: I[18], (id, subId) of each slot 0..8, -1,-1 when empty. */
    static String onEquip(Bag b, GameStandIn.Role r, int[] table)
    {
        if (table.length != 18)
        {
            return "装备表长度" + table.length;
        }
        Item[] next = new Item[9];
        for (int n = 0; n < 9; n++)
        {
            int id = table[2 * n];
            int subId = table[2 * n + 1];
            if (id == -1)
            {
                continue;
            }
            Item it = b.worn[n] != null && b.worn[n].id == id && b.worn[n].subId == subId ? b.worn[n] : b.find(3, id, subId, null);
            if (it == null)
            {
                return "没有这件装备";
            }
            if (it.slot != n)
            {
                return "不能装备在这里";
            }
            if (it.requiredLevel > r.level)
            {
                return "需要等级" + it.requiredLevel;
            }
            if (it.maxDur > 0 && it.dur == 0)
            {
                return "耐久为0，无法装备";
            }
            next[n] = it;
        }
        for (int n = 0; n < 9; n++)
        {
            if (b.worn[n] != null && b.worn[n] != next[n])
            {
                b.items.add(b.worn[n]);
            }
            if (next[n] != null)
            {
                b.items.remove(next[n]);
            }
            b.worn[n] = next[n];
        }
        return null;
    }

    /** op 101 (b 3, i id, b 2) -> 102: b 0, s description. */
    static String onDescribe(GameStandIn.Session s, Bag b, Wire.In p) throws IOException
    {
        p.b();
        int id = p.i();
        for (Item it : b.items)
        {
            if ((it.type == 0 || it.type == 2) && it.id == id)
            {
                b.descriptions++;
                s.send(p.requestId, new Wire.Out(102).b(0).s(it.text + "。售价" + it.price + "，共" + it.count + "个"));
                return null;
            }
        }
        return "没有物品" + id;
    }

    /**
     * op -117 (i pet uid, i book id) -> 94 with block 2, the book's record with count -1, and block
     * 8, the pet with its new skill (the book id less 580000, BattleStandIn's SKILL_BITE).
     */
    static String onLearn(GameStandIn.Session s, Bag b, Wire.In p) throws IOException
    {
        int uid = p.i();
        int id = p.i();
        if (b.pet == null || b.pet.uid != uid)
        {
            return "没有这只宠物";
        }
        Item book = b.find(2, id, 0, null);
        if (book == null || id < 580000 || id > 600000)
        {
            return "没有这本技能书";
        }
        short skill = (short) (id - 580000);
        if (b.pet.skills.contains(skill))
        {
            return "宠物已经学会了";
        }
        b.pet.skills.add(skill);
        book.count--;
        if (book.count <= 0)
        {
            b.items.remove(book);
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(block);
        d.writeByte(2);
        d.writeByte(1);
        Item change = new Item(2, book.id, book.name);
        change.price = book.price;
        change.flagged = book.flagged;
        change.count = -1;
        change.write(d);
        d.flush();
        ByteArrayOutputStream pets = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(pets);
        e.writeByte(8);
        e.writeByte(1);
        writePet(e, b.pet);
        e.flush();
        s.send(p.requestId, new Wire.Out(94).b(0).b(2).bytes(block.toByteArray()).bytes(pets.toByteArray()));
        return null;
    }
}
