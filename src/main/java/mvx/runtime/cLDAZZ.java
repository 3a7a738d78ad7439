package mvx.runtime;

import java.io.Serializable;

import mvx.util.MvxString;

/**
 * One flat record of public, mutable fields. Chars start as a space (0x20), numbers as 0, and the
 * older strings as MvxString objects of fixed length built with the record. The Z2 strings start
 * null and exist only after createHUMFields() runs. clear() resets the older group always, and the
 * Z2 group only once it exists.
 */
public class cLDAZZ implements Serializable
{
  /**
   * The char fields use 0x20, a space, as their empty value. clear() writes the same value back,
   * so a new start value here must be repeated there.
   */
  public char   ERPV = 0x20;
  public char   FKEY = 0x20;
  /**
   * Plain int fields that clear() sets back to 0. CFNO, DLIX and POSI are declared long instead,
   * so only they take values past 2147483647 without a cast.
   */
  public int    ADRT = 0;
  public int    AITP = 0;
  public int    CFIN = 0;
  public long   CFNO = 0;
  public int    CONN = 0;
  public int    CONO = 0;
  public int    DBGM = 0;
  public long   DLIX = 0;
  public int    ECVS = 0;
  public int    FDAT = 0;
  public int    IVNO = 0;
  public int    JBSX = 0;
  public int    JOBN = 0;
  public int    JRNO = 0;
  public int    JSNO = 0;
  public int    MFNO = 0;
  public int    MSEQ = 0;
  public int    NUM7 = 0;
  public int    OPNO = 0;
  public int    PNLI = 0;
  public int    PNLS = 0;
  public int    PONR = 0;
  public int    POSX = 0;
  public int    QCOB = 0;
  public int    QTTC = 0;
  public int    QTTP = 0;
  public int    STDT = 0;
  public int    VDME = 0;
  public int    WOIX = 0;
  public int    VONO = 0;
  public int    INYR = 0;
  /**
   * Each MvxString is built once with a fixed length, from 2 for OPT2 and PICC up to 500 for PAR1.
   * clear() calls clear() on these same objects and never replaces them, so a reference taken to
   * one keeps pointing at this record's field.
   */
  public MvxString  ADID = new MvxString(6); // ADID Salesman
  public MvxString  AGNO = new MvxString(7); // AGNO Agreement No
  public MvxString  AGRS = new MvxString(15); // AGRS Old Value for a Field from URPS104A
  public MvxString  AIT1 = new MvxString(8); // AIT1 FPNM-TPNM Table Number
  public MvxString  AIT2 = new MvxString(8); // AIT2 FPNM-TPNM Table Number
  public MvxString  AIT3 = new MvxString(8); // AIT3 FPNM-TPNM Table Number
  public MvxString  AIT4 = new MvxString(8); // AIT4 FPNM-TPNM Table Number
  public MvxString  AIT5 = new MvxString(8); // AIT5 FPNM-TPNM Table Number
  public MvxString  AIT6 = new MvxString(8); // AIT6 FPNM-TPNM Table Number
  public MvxString  AIT7 = new MvxString(8); // AIT7 FPNM-TPNM Table Number
  public MvxString  BANO = new MvxString(12); // Batch Number
  public MvxString  CINO = new MvxString(10); // CINO Credit Invoice No
  public MvxString  CTNO = new MvxString(10); // CTNO Pick Ticket Number
  public MvxString  CUNO = new MvxString(10); // Customer number
  public MvxString  DIVI = new MvxString(3); // Division
  public MvxString  ELNO = new MvxString(8); // Electronic Number
  public MvxString  EMID = new MvxString(10); // EMID - User Id Who Last Changed the  Employee
  public MvxString  EMNO = new MvxString(10); // EMNO Employee No
  public MvxString  FACI = new MvxString(3); // Facility
  public MvxString  INNO = new MvxString(15); // INNO Invoice No
  public MvxString  ITNO = new MvxString(15); // ITNO Item no
  public MvxString  MRPV = new MvxString(5); // MRP Version
  public MvxString  OPT2 = new MvxString(2); // OPT2 Calculate Price Indication
  public MvxString  ORNO = new MvxString(10); // Order number
  /**
   * PAR1 at 500 and PAR2 at 200 are the two largest buffers in the class. Neither is listed in
   * cached.
   */
  public MvxString  PAR1 = new MvxString(500); // PAR1 Parameter String 1
  public MvxString  PAR2 = new MvxString(200); // PAR2 Parameter String 2
  public MvxString  PICC = new MvxString(2);
  public MvxString  PLGR = new MvxString(8); // Plan Group
  public MvxString  PRNO = new MvxString(15); // Product number
  public MvxString  PROJ = new MvxString(7); // PROJ - Project number
  public MvxString  PUNO = new MvxString(7); // Purchase Order Number
  public MvxString  PYNO = new MvxString(10); // PYNO Payer
  public MvxString  RESP = new MvxString(10); // Responsible
  public MvxString  SINO = new MvxString(24); // SINO INVOICE Number
  public MvxString  SRES = new MvxString(4); // SRES Service Resource
  public MvxString  STRT = new MvxString(3); // STRT Store
  public MvxString  SUNO = new MvxString(10); // Supplier Number
  public MvxString  SVID = new MvxString(15); // Search Value Id
  public MvxString  TDA1 = new MvxString(60); // TDA1 Transaction Data
  public MvxString  TDA2 = new MvxString(60); // TDA2 Transaction Data
  public MvxString  TDA3 = new MvxString(60); // TDA3 Transaction Data
  public MvxString  TDA4 = new MvxString(60); // TDA4 Transaction Data
  public MvxString  TDA5 = new MvxString(60); // TDA5 Transaction Data
  public MvxString  TDTA = new MvxString(60); // TDTA Data
  public MvxString  TECH = new MvxString(4); // Technician
  public MvxString  TPGM = new MvxString(10); // Transaction program
  public MvxString  TX40 = new MvxString(40); // Free text
  public MvxString  USID = new MvxString(10); // User Id
  public MvxString  VANO = new MvxString(15); // VAN No [X(15)]
  public MvxString  VSER = new MvxString(3); // VAT Series
  public MvxString  WHLO = new MvxString(3); // Warehouse
  public MvxString  WHSL = new MvxString(10); // WHSL - Warehouse Location
  public MvxString  FPNM = new MvxString(10); // New Field in FPNM-TPNM External Data Transfer
  public MvxString  TPNM = new MvxString(10); // New Field in FPNM-TPNM External Data Transfer
  public MvxString  CKNO = new MvxString(15); // CKNO External Key for Input of Duplicate  Receipts
  public MvxString  DRFN = new MvxString(10); // Drawing FILE NAME
  public MvxString  BKID = new MvxString(5); // Bank ID
  public MvxString  PSEQ = new MvxString(10); // Presentation Sequence
  public MvxString  MRPLIB = new MvxString(10); // Library
  public MvxString  SCGP = new MvxString(10); // Schedule group
  public MvxString  SCPT = new MvxString(10); // Scheduling PRIORITY
  /**
   * POSI is a long and TSEQ an int, placed among the strings. clear() sets both back to 0 at the
   * same point in its sequence.
   */
  public long   POSI = 0;
  public int    TSEQ = 0;
  public MvxString  SCRT = new MvxString(10); // Scheduling ROUTE
  public MvxString  SMOD = new MvxString(4); // Searching Begin Date for Production Schedule Start
  public MvxString  PMOD = new MvxString(2); // Profitability module
  public MvxString  JBNA = new MvxString(26); // Batch job name
  /**
   * SCMP, RORL and RORX are reset to 0 by clear(), and none of the three is listed in cached.
   */
  public int    SCMP = 0;
	public int RORL = 0;
	public int RORX = 0;

  /**
   * The five Z2 flag chars start as a space. clearHUM() resets them only after the Z2 strings
   * exist. Before createHUMFields() runs, a flag set to '1' survives clear().
   */
  public char Z2CADJ = 0x20; // Set to ‘1’ for roles
  public char Z2MALV = 0x20; // Set to ‘1’ for roles

  // Set to ‘1’ for roles that are
  public char Z2TAID = 0x20;
  // Set to ‘1’ to identify top  aggregated roles.
  public char Z2TYWA = 0x20;

  // Set to ‘1’ to identify that the
  public char Z2WATY = 0x20;
  // Bank branch code
  public MvxString Z2BRCD = null; // Char\u0020\u0020
  // Country ID

  public MvxString Z2CYID = null; // Char\u0020\u0020

  // Role or process ID currently
  public MvxString Z2EMCY = null; // Char\u0020\u0020

  // Legal organisation level at

  public MvxString Z2GTCD = null; // Char\u0020\u0020
  // Home company


  public MvxString Z2HOCD = null; // Char\u0020\u0020
  // IP address of message sender


  public MvxString Z2IPCD = null; // Char\u0020\u0020
  // Time zone setting for the country
  public MvxString Z2TXCD = null; // Char\u0020\u0020

  // Adjustment ID
 public MvxString Z2ADGR = null; // Char\u0020\u0020\u0020
 // Agreement process ID
 public MvxString Z2AGRE = null; // Char\u0020\u0020\u0020
 // Role or process ID currently
 public MvxString Z2AUTR = null; // Char\u0020\u0020\u0020
 // Role or process ID currently
 public MvxString Z2BROF = null; // Char\u0020\u0020\u0020
 // Role or process ID currently
 public MvxString Z2CABA = null; // Char\u0020\u0020\u0020
 // Legal organisation level  which the role belongs-

 public MvxString Z2COCD = null; // Char\u0020\u0020\u0020
 // Legal organisation level  which the data belongs-

 public MvxString Z2CSCD = null; // Char\u0020\u0020\u0020
 // Legal organisation level  which the role belongs-

 public MvxString Z2DIVR = null; // Char\u0020\u0020\u0020
 // Identity of the form used
 public MvxString Z2FORM = null; // Char\u0020\u0020\u0020
 // Home agreement role or pro-
 public MvxString Z2HOAG = null; // Char\u0020\u0020\u0020
 // Client ID
 public MvxString Z2IDEN = null; // Char\u0020\u0020\u0020
 // Organisation level 3
 public MvxString Z2LVL3 = null; // Char\u0020\u0020\u0020
 // Organisation level 4
 public MvxString Z2LVL4 = null; // Char\u0020\u0020\u0020
 // Organisation level 5
 public MvxString Z2LVL5 = null; // Char\u0020\u0020\u0020
 // Organisation level 6
 public MvxString Z2LVL6 = null; // Char\u0020\u0020\u0020
 // Web client and country ID
 public MvxString Z2WACO = null; // Char\u0020\u0020\u0020
 // Workflow type
 public MvxString Z2WTCD = null; // Char\u0020\u0020\u0020


 // Document type
 public MvxString Z2HDTP = null; // Char\u0020\u0020\u0020\u0020
 // International bank identifier
 public MvxString Z2IBIN = null; // Char\u0020\u0020\u0020\u0020


 /**
  * Like every Z2 string, Z2BKID is null until createHUMFields() gives it length 5, so calling a
  * method on it earlier throws NullPointerException. It is a separate object from BKID above,
  * which is built with the record and reset by clear().
  */
 public MvxString Z2BKID = null; // Char\u0020\u0020\u0020\u0020
 // Row or process ID currently
 public MvxString Z2CRID = null; // Char\u0020\u0020\u0020\u0020

 // IBAN LDAP identifier


 public MvxString Z2IBID = null; // Char\u0020\u0020\u0020\u0020
 // Request history file name
 public MvxString Z2FLNO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020
 // LDAP Vehicle ID
 public MvxString Z2VLID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020
 // LDAP Vehicle table
 public MvxString Z2VLTB = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020


 /**
  * createHUMFields() gives Z2DEPT, Z2REAR and Z2REVI length 8.
  */
 public MvxString Z2DEPT = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // E-mail address of an alter-
 public MvxString Z2REAR = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Role or process ID of a re-
 public MvxString Z2REVI = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // E-mail address of a reviewer


 public MvxString Z2ADDA = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Data field/CRG condition


 public MvxString Z2AIT1 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 /**
  * Z2AIT1 to Z2AIT7 get length 10, while AIT1 to AIT7 above are built with length 8. The two sets
  * are distinct objects, reset by clearHUM() and clear() respectively.
  */
 public MvxString Z2AIT2 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 public MvxString Z2AIT3 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 public MvxString Z2AIT4 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 public MvxString Z2AIT5 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 public MvxString Z2AIT6 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 public MvxString Z2AIT7 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 // E-mail ID
 public MvxString Z2EDID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Employee number


 public MvxString Z2EMNR = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // External file name
 public MvxString Z2FILE = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Field identity
 public MvxString Z2FLDI = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Query name
 public MvxString Z2INQM = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // IP ID
 public MvxString Z2IPID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Organisation group
 public MvxString Z2OGRP = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Role or process ID of an or-
 public MvxString Z2ORID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Personal number
 public MvxString Z2PANO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020


 public MvxString Z2PRCA = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Query name on which the copy is based
 public MvxString Z2QUNL = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020


 public MvxString Z2RFLD = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Scheme ID
 public MvxString Z2SCID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Source query group
 public MvxString Z2SQGR = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Source query level
 public MvxString Z2SQLO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Table identity
 public MvxString Z2TBID = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 // File type



 public MvxString Z2PSNO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Debug Text
 public MvxString Z2TDBG = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Free text
 public MvxString Z2TDBH = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Free text
 public MvxString Z2TEXT = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Column heading in [15   ]
 public MvxString Z2TX15 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020


 /**
  * Z2BJNO gets length 18, the only Z2 string of that size.
  */
 public MvxString Z2BJNO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 // Calculation value in LDAP for l
 public MvxString Z2CDVA = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Live flow
 public MvxString Z2LIVR = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Query name on which the copy is based
 public MvxString Z2QUNG = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Query name on which the copy is based
 public MvxString Z2QUNO = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Workflow role
 public MvxString Z2ROLE = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Column heading in [20   ]
 public MvxString Z2TX20 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Workflow username field
 public MvxString Z2WUSF = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020


 /**
  * Z2IPNM gets length 36 and Z2TX40 length 40, the two longest Z2 strings.
  */
 public MvxString Z2IPNM = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Clearing reason
 public MvxString Z2TX40 = null; // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Local text identifier

 public MvxString Z2LTOK = null; // Char\u0020\u0020\u0020\u0020
 // Context ID
 public int Z2CFEN = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Petty cash control
 public int Z2PETY = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Role or process ID of a re-
 public int Z2ROPO = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Accessible business proce-
 public int Z2SECR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Child area of the selected
 public int Z2SELV = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Select from all values
 public int Z2TPAN = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Task panel
 public int Z2PRIL = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Number of the CRG condi-
 public int Z2CONR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 /**
  * Z2 int fields start at 0 and clearHUM() sets them back to 0. Like the flags, they are reset
  * only after createHUMFields() has run, so values set earlier survive clear().
  */
 public int Z2LNFC = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Memory ID
 public int Z2MEID = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // number of the entries for t
 public int Z2NUQU = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Sequence no
 public int Z2SQNU = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Status of Profitability Anal-
 public int Z2STAI = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Role or process ID of a su-
 public int Z2VENR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Version no - Role or proce-
 public int Z2VERR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Authorization level for unit
 public int Z2AKIR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 public int Z2AUWA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Authorization level for purch.
 public int Z2CAWA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Automatic check limit for fo-
 public int Z2KIWF = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Automatic check limit for le-
 public int Z2KIWG = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Last amount posted to a used accounting
 public int Z2KIWT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Information on the last posi-
 public int Z2SKWA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 public int Z2YECA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Number of LDAP history records
 public int Z2YEID = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Line number of environment
 public int Z2YERE = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Account bank code


 public int Z2BANR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Number of customer payment
 public int Z2ANPE = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Payment curency
 public int Z2PEPA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Automatic payment amount li-
 public int Z2PEWA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Last amount posted to a used accounting
 public int Z2PEWF = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Information on the last posi-
 public int Z2PEWT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Number of the standard tab
 public int Z2STBR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric value for the valuation
 public int Z2TXMO = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 /**
  * The fields after this one, through Z2TRDT, are marked MMDDYYYY in their comments and held in
  * int. Eight digits top out at 99999999, well under the int limit of 2147483647, so they cannot
  * overflow. Because the month comes first, comparing two such ints does not order them by time: a
  * January value in a later year is smaller than a December value in an earlier year.
  */
 public int Z2ABFD = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2AUDA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2CADA = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2DAAB = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2DAFR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2DATC = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2DATF = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2DATT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2FODT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2FRDT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2KIDT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2PHDT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2QTDT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2TDAF = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2TDAT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208 MMDDYYYY
 public int Z2TRDT = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00208
 public int Z2WOSC = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Numeric\u00207
  // Profitability Analysis type
 public int Z2CHTC = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Profitability Analysis cate-
 public int Z2CHTR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020

 public int Z2PEN2 = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Employee number replaces sup-
 public int Z2PENO = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
  // Number of struct ures in ANTV

 public int Z2VANR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Vacation accrued Year 360 in

 public double Z2WTDY = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Actual
 public double Z2ACTL = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Number of boxes in the VAN
 public double Z2TNBR = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Total number of records in
 public double Z2TAMO = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 /**
  * Z2WTDY, Z2ACTL, Z2TNBR, Z2TAMO, this field and Z2VLUE are double. clearHUM() sets them back to
  * 0. Being binary floating point, they do not hold every decimal fraction exactly.
  */
 public double Z2TPRI = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
 // Checked value in customer ID
 public double Z2VLUE = 0; // Numeric\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020


  /**
   * Creates every Z2 string at its fixed length in one pass. A second call replaces each object
   * with a new one and drops its contents. Any reference kept to an old object then no longer
   * follows this record.
   */
  public void createHUMFields()
  {
    // Z2BRCD is assigned first, and clearHUM() tests only this field to decide whether the Z2
    // group exists. It should therefore never be set or left null apart from the others.
    Z2BRCD = new MvxString(2); // Char\u0020\u0020
    Z2CYID = new MvxString(2); // Char\u0020\u0020
    Z2EMCY = new MvxString(2); // Char\u0020\u0020
    Z2GTCD = new MvxString(2); // Char\u0020\u0020
    Z2HOCD = new MvxString(2); // Char\u0020\u0020
    Z2IPCD = new MvxString(2); // Char\u0020\u0020
    Z2TXCD = new MvxString(2); // Char\u0020\u0020
    Z2ADGR = new MvxString(3); // Char\u0020\u0020\u0020
    Z2AGRE = new MvxString(3); // Char\u0020\u0020\u0020
    Z2AUTR = new MvxString(3); // Char\u0020\u0020\u0020
    Z2BROF = new MvxString(3); // Char\u0020\u0020\u0020
    Z2CABA = new MvxString(3); // Char\u0020\u0020\u0020
    Z2COCD = new MvxString(3); // Char\u0020\u0020\u0020
    Z2CSCD = new MvxString(3); // Char\u0020\u0020\u0020
    Z2DIVR = new MvxString(3); // Char\u0020\u0020\u0020
    Z2FORM = new MvxString(3); // Char\u0020\u0020\u0020
    Z2HOAG = new MvxString(3); // Char\u0020\u0020\u0020
    Z2IDEN = new MvxString(3); // Char\u0020\u0020\u0020
    Z2LVL3 = new MvxString(3); // Char\u0020\u0020\u0020
    Z2LVL4 = new MvxString(3); // Char\u0020\u0020\u0020
    Z2LVL5 = new MvxString(3); // Char\u0020\u0020\u0020
    Z2LVL6 = new MvxString(3); // Char\u0020\u0020\u0020
    Z2WACO = new MvxString(3); // Char\u0020\u0020\u0020
    Z2WTCD = new MvxString(3); // Char\u0020\u0020\u0020
    Z2HDTP = new MvxString(4); // Char\u0020\u0020\u0020\u0020
    Z2IBIN = new MvxString(4); // Char\u0020\u0020\u0020\u0020
    Z2BKID = new MvxString(5); // Char\u0020\u0020\u0020\u0020
    Z2CRID = new MvxString(5); // Char\u0020\u0020\u0020\u0020
    Z2IBID = new MvxString(5); // Char\u0020\u0020\u0020\u0020
    Z2FLNO = new MvxString(6); // Char\u0020\u0020\u0020\u0020\u0020\u0020
    Z2VLID = new MvxString(6); // Char\u0020\u0020\u0020\u0020\u0020\u0020
    Z2VLTB = new MvxString(6); // Char\u0020\u0020\u0020\u0020\u0020\u0020
    Z2DEPT = new MvxString(8); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2REAR = new MvxString(8); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2REVI = new MvxString(8); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2ADDA = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT1 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT2 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT3 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT4 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT5 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT6 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2AIT7 = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2EDID = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2EMNR = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2FILE = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2FLDI = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2INQM = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2IPID = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2OGRP = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2ORID = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2PANO = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2PRCA = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2QUNL = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2RFLD = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2SCID = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2SQGR = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2SQLO = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TBID = new MvxString(10); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2PSNO = new MvxString(15); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TDBG = new MvxString(15); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TDBH = new MvxString(15); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TEXT = new MvxString(15); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TX15 = new MvxString(15); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2BJNO = new MvxString(18); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2CDVA = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2LIVR = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2QUNG = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2QUNO = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2ROLE = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TX20 = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2WUSF = new MvxString(20); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2IPNM = new MvxString(36); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2TX40 = new MvxString(40); // Char\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020\u0020
    Z2LTOK = new MvxString(4); // Char\u0020\u0020\u0020\u0020
  }

  /**
   * Resets the record to its start values: chars to a space, ints and longs to 0, and each older
   * MvxString through its own clear(). The string objects are not replaced, so the ones built at
   * declaration stay in use. Z2 fields are handed to clearHUM() at the end.
   */
  public void clear() {
    ERPV = 0x20; // UNIT-CODE
    FKEY = 0x20;
    ADRT = 0;
    AITP = 0;
    CFIN = 0;
    CFNO = 0;
    CONN = 0;
    CONO = 0;
    DBGM = 0;
    DLIX = 0;
    ECVS = 0;
    FDAT = 0;
    IVNO = 0;
    JBSX = 0;
    JOBN = 0;
    JRNO = 0;
    JSNO = 0;
    MFNO = 0;
    MSEQ = 0;
    NUM7 = 0;
    OPNO = 0;
    PNLI = 0;
    PNLS = 0;
    PONR = 0;
    POSX = 0;
    QCOB = 0;
    QTTC = 0;
    QTTP = 0;
    STDT = 0;
    VDME = 0;
    WOIX = 0;
    VONO = 0;
    INYR = 0;
		// RORL and RORX are reset here among the ints, although they are declared after SCMP.
		RORL = 0;
		RORX = 0;
    ADID.clear(); // ADID Salesman
    AGNO.clear(); // AGNO Agreement No
    AGRS.clear(); // AGRS Old Value for a Field from URPS104A
    AIT1.clear(); // AIT1 FPNM-TPNM Table Number
    AIT2.clear(); // AIT2 FPNM-TPNM Table Number
    AIT3.clear(); // AIT3 FPNM-TPNM Table Number
    AIT4.clear(); // AIT4 FPNM-TPNM Table Number
    AIT5.clear(); // AIT5 FPNM-TPNM Table Number
    AIT6.clear(); // AIT6 FPNM-TPNM Table Number
    AIT7.clear(); // AIT7 FPNM-TPNM Table Number
    BANO.clear(); // Batch Number
    CINO.clear(); // CINO Credit Invoice No
    CTNO.clear(); // CTNO Pick Ticket Number
    CUNO.clear(); // Customer number
    DIVI.clear(); // Division
    ELNO.clear(); // Electronic Number
    EMID.clear(); // EMID - User Id Who Last Changed the  Employee
    EMNO.clear(); // EMNO Employee No
    FACI.clear(); // Facility
    INNO.clear(); // INNO Invoice No
    ITNO.clear(); // ITNO Item no
    MRPV.clear(); // MRP Version
    OPT2.clear(); // OPT2 Calculate Price Indication
    ORNO.clear(); // Order number
    PAR1.clear(); // PAR1 Parameter String 1
    PAR2.clear(); // PAR2 Parameter String 2
    PICC.clear();
    PLGR.clear(); // Plan Group
    PRNO.clear(); // Product number
    PROJ.clear(); // PROJ - Project number
    PUNO.clear(); // Purchase Order Number
    PYNO.clear(); // PYNO Payer
    RESP.clear(); // Responsible
    SINO.clear(); // SINO INVOICE Number
    SRES.clear(); // SRES Service Resource
    STRT.clear(); // STRT Store
    SUNO.clear(); // Supplier Number
    SVID.clear(); // Search Value Id
    TDA1.clear(); // TDA1 Transaction Data
    TDA2.clear(); // TDA2 Transaction Data
    TDA3.clear(); // TDA3 Transaction Data
    TDA4.clear(); // TDA4 Transaction Data
    TDA5.clear(); // TDA5 Transaction Data
    TDTA.clear(); // TDTA Data
    TECH.clear(); // Technician
    TPGM.clear(); // Transaction program
    TX40.clear(); // Free text
    USID.clear(); // User Id
    VANO.clear(); // VAN No [X(15)]
    VSER.clear(); // VAT Series
    WHLO.clear(); // Warehouse
    WHSL.clear(); // WHSL - Warehouse Location
    FPNM.clear(); // New Field in FPNM-TPNM External Data Transfer
    TPNM.clear(); // New Field in FPNM-TPNM External Data Transfer
    CKNO.clear(); // CKNO External Key for Input of Duplicate  Receipts
    DRFN.clear(); // Drawing FILE NAME
    BKID.clear(); // Bank ID
    PSEQ.clear(); // Presentation Sequence
    MRPLIB.clear(); // Library
    SCGP.clear(); // Schedule group
    SCPT.clear(); // Scheduling PRIORITY
    // POSI and TSEQ are reset between the strings, in the same place they are declared.
    POSI = 0;
    TSEQ = 0;
    SCRT.clear(); // Scheduling ROUTE
    SMOD.clear(); // Searching Begin Date for Production Schedule Start
    PMOD.clear(); // Profitability module
    JBNA.clear(); // Batch job name
    SCMP = 0;
    // The Z2 group goes through a separate method so it can be skipped when its strings were never
    // created. See the null check in clearHUM().
    clearHUM();
  }

  /**
   * Field names of this class as plain strings. The list covers ints, the longs CFNO, DLIX and
   * POSI, the char ERPV and MvxString fields. Renaming a field does not update this list. Its
   * order differs from the declarations. Not every field appears: FKEY, PAR1, PAR2, PICC, SCGP,
   * SCPT, SMOD, PMOD, SCMP, RORL, RORX and all Z2 fields are absent.
   */
  public static final String cached[] = {
    "TDTA",
    "TPGM",
    "TDA1",
    "TDA2",
    "TDA3",
    "TDA4",
    "TDA5",
    "CONO",
    "DIVI",
    "USID",
    "RESP",
    "TX40",
    "VDME",
    "ADID",
    "ADRT",
    "FACI",
    "WHLO",
    "ITNO",
    "WHSL",
    "BANO",
    "TECH",
    "SUNO",
    "STRT",
    "PRNO",
    "VANO",
    "CFIN",
    "CFNO",
    "MFNO",
    "WOIX",
    "OPNO",
    "MSEQ",
    "PLGR",
    "PNLI",
    "ERPV",
    "ECVS",
    "PUNO",
    "PNLS",
    "INYR",
    "CUNO",
    "PYNO",
    "CONN",
    "DLIX",
    "PONR",
    "POSX",
    "AGNO",
    "SINO",
    "CINO",
    "CTNO",
    "INNO",
    "JOBN",
    "JBSX",
    "AGRS",
    "SVID",
    "SRES",
    "ELNO",
    "PROJ",
    "EMNO",
    "STDT",
    "FDAT",
    "NUM7",
    "EMID",
    "POSI",
    "TSEQ",
    "SCRT",
    "JBNA",
    "ORNO",
    "IVNO",
  };

  public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/6 $";

  // Resets the HUM fields; does nothing until createHUMFields() has been called
  public void clearHUM() {

    // createHUMFields() sets every Z2 string in one pass, starting with Z2BRCD, so a null here
    // stands for the whole group not yet created. Returning early keeps the clear() calls below
    // from throwing NullPointerException.
    if(Z2BRCD == null) {
      return;
    }
    // The flag chars are reset only after the check above. While the Z2 strings were never
    // created, they keep whatever value they hold.
    Z2CADJ = 0x20;
    Z2MALV = 0x20;
    Z2TAID = 0x20;
    Z2TYWA = 0x20;
    Z2WATY = 0x20;

    // Each Z2 string is cleared in place, keeping the objects made by createHUMFields().
    Z2BRCD.clear();
    Z2CYID.clear();
    Z2EMCY.clear();
    Z2GTCD.clear();
    Z2HOCD.clear();
    Z2IPCD.clear();
    Z2TXCD.clear();
    Z2ADGR.clear();
    Z2AGRE.clear();
    Z2AUTR.clear();
    Z2BROF.clear();
    Z2CABA.clear();
    Z2COCD.clear();
    Z2CSCD.clear();
    Z2DIVR.clear();
    Z2FORM.clear();
    Z2HOAG.clear();
    Z2IDEN.clear();
    Z2LVL3.clear();
    Z2LVL4.clear();
    Z2LVL5.clear();
    Z2LVL6.clear();
    Z2WACO.clear();
    Z2WTCD.clear();
    Z2HDTP.clear();
    Z2IBIN.clear();
    Z2BKID.clear();
    Z2CRID.clear();
    Z2IBID.clear();
    Z2FLNO.clear();
    Z2VLID.clear();
    Z2VLTB.clear();
    Z2DEPT.clear();
    Z2REAR.clear();
    Z2REVI.clear();
    Z2ADDA.clear();
    Z2AIT1.clear();
    Z2AIT2.clear();
    Z2AIT3.clear();
    Z2AIT4.clear();
    Z2AIT5.clear();
    Z2AIT6.clear();
    Z2AIT7.clear();
    Z2EDID.clear();
    Z2EMNR.clear();
    Z2FILE.clear();
    Z2FLDI.clear();
    Z2INQM.clear();
    Z2IPID.clear();
    Z2OGRP.clear();
    Z2ORID.clear();
    Z2PANO.clear();
    Z2PRCA.clear();
    Z2QUNL.clear();
    Z2RFLD.clear();
    Z2SCID.clear();
    Z2SQGR.clear();
    Z2SQLO.clear();
    Z2TBID.clear();
    Z2PSNO.clear();
    Z2TDBG.clear();
    Z2TDBH.clear();
    Z2TEXT.clear();
    Z2TX15.clear();
    Z2BJNO.clear();
    Z2CDVA.clear();
    Z2LIVR.clear();
    Z2QUNG.clear();
    Z2QUNO.clear();
    Z2ROLE.clear();
    Z2TX20.clear();
    Z2WUSF.clear();
    Z2IPNM.clear();
    Z2TX40.clear();
    Z2LTOK.clear();
    // The Z2 ints go back to 0 in declaration order, and the Z2 doubles follow.
    Z2CFEN = 0;
    Z2PETY = 0;
    Z2ROPO = 0;
    Z2SECR = 0;
    Z2SELV = 0;
    Z2TPAN = 0;
    Z2PRIL = 0;
    Z2CONR = 0;
    Z2LNFC = 0;
    Z2MEID = 0;
    Z2NUQU = 0;
    Z2SQNU = 0;
    Z2STAI = 0;
    Z2VENR = 0;
    Z2VERR = 0;
    Z2AKIR = 0;
    Z2AUWA = 0;
    Z2CAWA = 0;
    Z2KIWF = 0;
    Z2KIWG = 0;
    Z2KIWT = 0;
    Z2SKWA = 0;
    Z2YECA = 0;
    Z2YEID = 0;
    Z2YERE = 0;
    Z2BANR = 0;
    Z2ANPE = 0;
    Z2PEPA = 0;
    Z2PEWA = 0;
    Z2PEWF = 0;
    Z2PEWT = 0;
    Z2STBR = 0;
    Z2TXMO = 0;
    Z2ABFD = 0;
    Z2AUDA = 0;
    Z2CADA = 0;
    Z2DAAB = 0;
    Z2DAFR = 0;
    Z2DATC = 0;
    Z2DATF = 0;
    Z2DATT = 0;
    Z2FODT = 0;
    Z2FRDT = 0;
    Z2KIDT = 0;
    Z2PHDT = 0;
    Z2QTDT = 0;
    Z2TDAF = 0;
    Z2TDAT = 0;
    Z2TRDT = 0;
    Z2WOSC = 0;
    Z2CHTC = 0;
    Z2CHTR = 0;
    Z2PEN2 = 0;
    Z2PENO = 0;
    Z2VANR = 0;
    Z2WTDY = 0;
    Z2ACTL = 0;
    Z2TNBR = 0;
    Z2TAMO = 0;
    Z2TPRI = 0;
    Z2VLUE = 0;
  }

}
