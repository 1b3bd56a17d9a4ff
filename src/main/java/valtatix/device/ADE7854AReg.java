/*
 * Defines two-byte register addresses for a device whose registers are grouped by phases A, B and
 * C, as package-level constants. It also holds a nested Bit class of mask values and a shared
 * table that maps each address to a length. Constructing an instance fills that table and creates
 * one Bit. Callers then pass one of the address constants to getRegLen and read masks through
 * getBit. The table is static, so every instance reads and rewrites the same map.
 */
package valtatix.device;

import java.util.HashMap;

/**
 * Each address is its own array object, and static final fixes only the reference, so any class in
 * this package could still overwrite the bytes. The lookup in getRegLen depends on these exact
 * objects, so callers must pass the constants themselves, never copies.
 */
public class ADE7854AReg {
    // A Phase
    static final byte[] AIGAIN = new byte[] { (byte) 0x43, (byte) 0x80 };
    static final byte[] AVGAIN = new byte[] { (byte) 0x43, (byte) 0x81 };
    static final byte[] AIRMSOS = new byte[] { (byte) 0x43, (byte) 0x87 };
    static final byte[] AVRMSOS = new byte[] { (byte) 0x43, (byte) 0x88 };
    static final byte[] AIRMS = new byte[] { (byte) 0x43, (byte) 0xC0 };
    static final byte[] AVRMS = new byte[] { (byte) 0x43, (byte) 0xC1 };
    /**
     * The 0xE4 addresses in each phase get length 4 in regLength, while the 0x43 ones above them
     * get 3.
     */
    static final byte[] AWATTHR = new byte[] { (byte) 0xE4, (byte) 0x00 };
    static final byte[] AVAHR = new byte[] { (byte) 0xE4, (byte) 0x0C };
    // B Phase
    static final byte[] BIGAIN = new byte[] { (byte) 0x43, (byte) 0x82 };
    static final byte[] BVGAIN = new byte[] { (byte) 0x43, (byte) 0x83 };
    static final byte[] BIRMSOS = new byte[] { (byte) 0x43, (byte) 0x89 };
    static final byte[] BVRMSOS = new byte[] { (byte) 0x43, (byte) 0x8A };
    static final byte[] BIRMS = new byte[] { (byte) 0x43, (byte) 0xC2 };
    static final byte[] BVRMS = new byte[] { (byte) 0x43, (byte) 0xC3 };
    static final byte[] BWATTHR = new byte[] {(byte)0xE4, (byte)0x01};
    static final byte[] BVAHR = new byte[] {(byte)0xE4, (byte)0x0D};
    // C Phase
    static final byte[] CIGAIN = new byte[] { (byte) 0x43, (byte) 0x84 };
    static final byte[] CVGAIN = new byte[] { (byte) 0x43, (byte) 0x85 };
    static final byte[] CIRMSOS = new byte[] { (byte) 0x43, (byte) 0x8B };
    static final byte[] CVRMSOS = new byte[] { (byte) 0x43, (byte) 0x8C };
    static final byte[] CIRMS = new byte[] { (byte) 0x43, (byte) 0xC4 };
    static final byte[] CVRMS = new byte[] { (byte) 0x43, (byte) 0xC5 };
    static final byte[] CWATTHR = new byte[] {(byte)0xE4, (byte)0x02};
    static final byte[] CVAHR = new byte[] {(byte)0xE4, (byte)0x0E};
    // General
    static final byte[] RUN = new byte[]{(byte) 0xE2,(byte) 0x28};
    static final byte[] VATHR1 = new byte[] {(byte)0x43, (byte)0xA9};   
    static final byte[] VATHR0 = new byte[] {(byte)0x43, (byte)0xAA};
    static final byte[] WTHR1= new byte[] {(byte)0x43, (byte)0xAB};
    static final byte[] WTHR0= new byte[] {(byte)0x43, (byte)0xAC};
    static final byte[] VARTHR1= new byte[] {(byte)0x43, (byte)0xAD}; 
    static final byte[] VARTHR0= new byte[] {(byte)0x43, (byte)0xAE};
    static final byte[] VLEVEL = new byte[] {(byte)0x43, (byte)0xB3};
    /**
     * These are the four registers named in the Bit comment, and each gets length 4.
     */
    static final byte[] STATUS0 = new byte[] {(byte)0xE5, (byte) 0x02};
    static final byte[] STATUS1 = new byte[] {(byte)0xE5, (byte)0x03};
    static final byte[] MASK0 = new byte[] {(byte)0xE5, (byte)0x0A};
    static final byte[] MASK1 = new byte[] {(byte)0xE5, (byte)0x0B};
    static final byte[] VNOM = new byte[] {(byte)0xE5,(byte) 0x20};
    static final byte[] ZXTOUT = new byte[] {(byte)0xE6, (byte)0x0D}; 
    static final byte[] COMPMODE = new byte[] {(byte)0xE6, (byte)0x0E};
    static final byte[] GAIN = new byte[] {(byte)0xE6, (byte)0x0F}; 
    static final byte[] CFMODE = new byte[] {(byte)0xE6, (byte)0x10};
    static final byte[] CF1DEN = new byte[] {(byte)0xE6, (byte)0x11};
    static final byte[] CF2DEN = new byte[] {(byte)0xE6, (byte)0x12};
    static final byte[] CF3DEN = new byte[] {(byte)0xE6, (byte)0x13}; 
    static final byte[] CONFIG = new byte[] {(byte)0xE6, (byte)0x18};
    static final byte[] MMODE = new byte[] {(byte)0xE7, (byte)0x00}; 
    /**
     * Holds the same two bytes as LCYCMODE in swapped order and has no entry in regLength, so
     * getRegLen cannot be called with it.
     */
    static final byte[] LCYCMODE_1 = new byte[] {(byte) 0x02, (byte) 0xE7};
    static final byte[] LCYCMODE = new byte[] {(byte)0xE7, (byte)0x02};
    static final byte[] RAMPROTECTION0 = new byte[] {(byte)0xE7, (byte)0xE3};
    static final byte[] RAMPROTECTION1 = new byte[] {(byte)0xE7, (byte)0xFE};
    
    /**
     * The masks are instance fields rather than static ones, so they are read through getBit().
     * Names from different registers reuse the same positions: AEHF, NLOAD and INTEN are all 1<<0
     * = 1. A mask therefore means something only when tested against the register it belongs to.
     */
    public static class Bit {
        //STATUS0 (0xE502)/STATUS1 (0xE503)/MASK0 (0xE50A)/MASK1 (0xE50B)
        public final int AEHF=(1<<0);
        public final int FAEHF=(1<<1);
        public final int REHF=(1<<2);
        public final int FREHF=(1<<3);
        public final int VAEHF=(1<<4);
        public final int LENERGY=(1<<5);
        public final int REVAPA=(1<<6);
        public final int REVAPB=(1<<7);
        public final int REVAPC=(1<<8);
        public final int REVPSUM1=(1<<9);
        public final int REVRPA=(1<<10);
        public final int REVRPB=(1<<11);
        public final int REVRPC=(1<<12);
        public final int REVPSUM2=(1<<13);
        public final int CF1=(1<<14);
        public final int CF2=(1<<15);
        public final int CF3=(1<<16);
        public final int DREADY=(1<<17);
        public final int REVPSUM3=(1<<18);
        /**
         * From NLOAD on, the values restart at bit 0 for another register layout, and positions 21
         * and 22 have no name here.
         */
        public final int NLOAD=(1<<0);
        public final int FNLOAD=(1<<1);
        public final int VANLOAD=(1<<2);
        public final int ZXTOVA=(1<<3);
        public final int ZXTOVB=(1<<4);
        public final int ZXTOVC=(1<<5);
        public final int ZXTOIA=(1<<6);
        public final int ZXTOIB=(1<<7);
        public final int ZXTOIC=(1<<8);
        public final int ZXVA=(1<<9);
        public final int ZXVB=(1<<10);
        public final int ZXVC=(1<<11);
        public final int ZXIA=(1<<12);
        public final int ZXIB=(1<<13);
        public final int ZXIC=(1<<14);
        public final int RSTDONE=(1<<15);
        public final int Sag=(1<<16);
        public final int OI=(1<<17);
        public final int OV=(1<<18);
        public final int SEQERR=(1<<19);
        public final int MISMTCH=(1<<20);
        public final int PKI=(1<<23);
        public final int PKV=(1<<24);
        public final int CRC=(1<<25);
        /**
         * From INTEN on, the values restart at bit 0 again, leaving bits 1 and 2 unnamed.
         */
        public final int INTEN=(1<<0);
        public final int SWAP=(1<<3);
        public final int MOD1SHORT=(1<<4);
        public final int MOD2SHORT=(1<<5);
        public final int HSDCEN=(1<<6);
        public final int SWRST=(1<<7);
        /**
         * VTOIA, VTOIB and VTOIC are two-bit fields, not single flags. For example, 3<<8 = 0x300
         * covers bits 8 and 9, and the B and C fields sit at bits 10-11 and 12-13, so read one as
         * (value & VTOIA) >> 8.
         */
        public final int VTOIA=(3<<8);
        public final int VTOIB=(3<<10);
        public final int VTOIC=(3<<12);
    }
    
    private Bit bit;
    
    public ADE7854AReg() {
        // This works even though CONFIG2 and regLength are declared further down, because class
        // initialization runs every static initializer before any constructor. Each new instance
        // puts the same keys and values again, so the map's contents stay the same.
        initRegLen();
        bit = new Bit();
    }
    
    public Bit getBit() {
        return bit;
    }
    
    
    static final byte[] CONFIG2 = new byte[] {(byte)0xEC, (byte)0x01};
    
    // keyed by array identity, so lookups must use the constants above
    private static HashMap<byte[], Integer> regLength = new HashMap<byte[], Integer>();
    
    /**
     * Every address constant except LCYCMODE_1 gets an entry, with lengths from 1 to 4.
     */
    private void initRegLen() {
        regLength.put(AIGAIN, 3);
        regLength.put(AVGAIN, 3);
        regLength.put(BIGAIN, 3);
        regLength.put(BVGAIN, 3);
        regLength.put(CIGAIN, 3);
        regLength.put(CVGAIN, 3);
        regLength.put(AIRMSOS, 3);
        regLength.put(AVRMSOS, 3);
        regLength.put(BIRMSOS, 3);
        regLength.put(BVRMSOS, 3);
        regLength.put(CIRMSOS, 3);
        regLength.put(CVRMSOS, 3);
        regLength.put(VATHR1, 3);
        regLength.put(VATHR0, 3);
        regLength.put(WTHR1, 3);
        regLength.put(WTHR0, 3);
        regLength.put(VARTHR1, 3);
        regLength.put(VARTHR0, 3);
        regLength.put(VLEVEL, 3);
        regLength.put(AIRMS, 3);
        regLength.put(AVRMS, 3);
        regLength.put(BIRMS, 3);
        regLength.put(BVRMS, 3);
        regLength.put(CIRMS, 3);
        regLength.put(CVRMS, 3);
        regLength.put(RUN, 2);
        regLength.put(AWATTHR, 4);
        regLength.put(BWATTHR, 4);
        regLength.put(CWATTHR, 4);
        regLength.put(AVAHR, 4);
        regLength.put(BVAHR, 4);
        regLength.put(CVAHR, 4);
        regLength.put(STATUS0, 4);
        regLength.put(STATUS1, 4);
        regLength.put(MASK0, 4);
        regLength.put(MASK1, 4);
        regLength.put(VNOM, 3);
        regLength.put(ZXTOUT, 2);
        regLength.put(COMPMODE, 2);
        regLength.put(GAIN, 2);
        regLength.put(CFMODE, 2);
        regLength.put(CF1DEN, 2);
        regLength.put(CF2DEN, 2);
        regLength.put(CF3DEN, 2);
        regLength.put(CONFIG, 2);
        regLength.put(MMODE, 1);
        regLength.put(LCYCMODE, 1);
        regLength.put(RAMPROTECTION0, 1);
        regLength.put(RAMPROTECTION1, 1);
        regLength.put(CONFIG2, 1);        
    }
    
    public int getRegLen(byte[] addr) {
        // Before any ADE7854AReg has been constructed the map is empty. For an absent key,
        // including a byte-for-byte copy of a constant, get returns null and the unboxing throws
        // NullPointerException.
        return regLength.get(addr).intValue();
    }
}
