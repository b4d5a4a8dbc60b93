package com.belrito.cpuinfo;

import android.util.Log;

public class CpuInfo
{
	private static final String TAG = "CpuInfo";
	/**
	 * Set once by the static block. It is false when the library failed to load, and then the
	 * native getters throw UnsatisfiedLinkError.
	 */
	private static final boolean LOADED;
	public static boolean isLoaded()
	{
		return LOADED;
	}
	
	/**
	 * Values returned by getCpuFamily. The meaning of the feature bits depends on the family.
	 */
	public static final int ANDROID_CPU_FAMILY_UNKNOWN = 0;
    public static final int ANDROID_CPU_FAMILY_ARM = 1;
    public static final int ANDROID_CPU_FAMILY_X86 = 2;
    public static final int ANDROID_CPU_FAMILY_MIPS = 3;
    public static final int ANDROID_CPU_FAMILY_ARM64 = 4;
    public static final int ANDROID_CPU_FAMILY_X86_64 = 5;
    public static final int ANDROID_CPU_FAMILY_MIPS64 = 6;

    //Bitmask of detected cpu features
    public static final long ANDROID_CPU_ARM_FEATURE_ARMv7 = 0x1;        //ARMv7 CPU.
    public static final long ANDROID_CPU_ARM_FEATURE_VFPv3 = 0x2;        //Also part of VFPv4.spec.
    /**
     * Test bits with a mask. For example, features 0x5 on ARM means ARMv7 plus NEON, because 0x5 &
     * NEON (0x4) is nonzero.
     */
    public static final long ANDROID_CPU_ARM_FEATURE_NEON = 0x4;        //CPU has Advanced SIMD support.
    public static final long ANDROID_CPU_ARM_FEATURE_LDREX_STREX = 0x8;        //CPU supports ARMv6 LDREX/STREX instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_VFPv2 = 0x10;       //CPU supports VFPv2 instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_D32 = 0x20;       //CPU supports 32 VFP D registers 
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_FP16 = 0x40;       //Half-width support for floating point conversion instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_FMA = 0x80;       //Fused multiply-accumulate support.
    public static final long ANDROID_CPU_ARM_FEATURE_NEON_FMA = 0x100;      // Fused multiply-accumulate support for Neon instruct 
    public static final long ANDROID_CPU_ARM_FEATURE_IDIV_ARM = 0x200;      //Integer division available in ARM mode.
    public static final long ANDROID_CPU_ARM_FEATURE_IDIV_THUMB2 = 0x400;  // Integer division available in Thumb-2 mode.
    public static final long ANDROID_CPU_ARM_FEATURE_iWMMXt = 0x800;        //iWMMXt coprocessor available.
    public static final long ANDROID_CPU_ARM_FEATURE_AES = 0x1000;       //Advanced  Encryption Standard(AES) instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_PMULL = 0x2000;       //Polynomial multiply long instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_SHA1 = 0x4000;       //Secure Hash  Algorithm1 instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_SHA2 = 0x8000;       //Secure Hash Algorithm 256-bit instructions.
    public static final long ANDROID_CPU_ARM_FEATURE_CRC32 = 0x10000;      // CRC32 (CRC32, CRC32C) instructions.
    /**
     * Each family numbers its bits from 0x1 again: 0x1 is ARMv7 on ARM but SSSE3 on x86. Check
     * getCpuFamily before reading bits.
     */
    public static final long ANDROID_CPU_X86_FEATURE_SSSE3 = 0x1;        //Supplemental SSE 3.
    public static final long ANDROID_CPU_X86_FEATURE_POPCNT = 0x2;
    public static final long ANDROID_CPU_X86_FEATURE_MOVBE = 0x4;
    public static final long ANDROID_CPU_MIPS_FEATURE_R6 = 0x1;
    public static final long ANDROID_CPU_MIPS_FEATURE_MSA = 0x2;
    /**
     * ARM64 has its own bit space: AES is 0x4 here but 0x1000 for 32-bit ARM.
     */
    public static final long ANDROID_CPU_ARM64_FEATURE_FP = 0x1;        //FP single-precision floating-point operations
    public static final long ANDROID_CPU_ARM64_FEATURE_ASIMD = 0x2;        //Advanced SIMD.
    public static final long ANDROID_CPU_ARM64_FEATURE_AES = 0x4;        //Advanced  Encryption Standard(AES) instructions.
    public static final long ANDROID_CPU_ARM64_FEATURE_PMULL = 0x8;        //Polynomial multiply long instructions.
    public static final long ANDROID_CPU_ARM64_FEATURE_SHA1 = 0x10;       //Secure Hash  Algorithm1 instructions.
    public static final long ANDROID_CPU_ARM64_FEATURE_SHA2 = 0x20;       //Secure Hash Algorithm 256-bit instructions.
    public static final long ANDROID_CPU_ARM64_FEATURE_CRC32 = 0x40;       // CRC32 (CRC32, CRC32C) instructions.
	
	public native static int getCpuFamily();
	public native static long getCpuFeatures();
	
	static 
	{
		boolean loaded = false;
		// Throwable is caught because a load failure is an UnsatisfiedLinkError, an Error that
		// catching Exception would miss. Class loading then still succeeds.
		try
		{
			Log.d(TAG, "Load cpuinfo");
			System.loadLibrary("cpuinfo");
			loaded = true;
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Error loading cpuinfo", t);
		}
		// A local is used so the blank final gets exactly one assignment on both paths.
		LOADED = loaded;
	}

}
