/*
 * Reads product, PTF group and PTF data from the local IBM i system through the IBM Toolbox for
 * Java, and copies it into plain string holder classes for callers. Each public lookup first
 * checks that os.name is OS/400 and returns null if it is not. Each then opens its own AS400
 * connection to ADDRESS with the *CURRENT user and password, and disconnects all services on both
 * the success path and the error path. Failures are logged through KQLOG and also yield null, so
 * null covers both the wrong platform and an error. main only prints the PTFs of three fixed
 * products to standard output.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PTF;
import com.ibm.as400.access.PTFGroup;
import com.ibm.as400.access.PTFGroupList;
import com.ibm.as400.access.Product;
import com.ibm.as400.access.ProductList;

import java.util.ArrayList;

import mvx.util.KQLOG;

public class PtfList {

	public static final String ADDRESS = "localhost";
	public static final String USER = "*CURRENT";
	public static final String PWD = "*CURRENT";
	/**
	 * Product IDs matched by printPtfsByProduct; only products with these three IDs get their PTFs
	 * printed.
	 */
	public static final String JAVA_TOOLBOX = "5722JC1";
	public static final String JAVA_DEVELOPER_KIT = "5722JV1";
	public static final String OS_400 = "5722SS1";
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	public static void main(String[] args) {
		PtfList list = new PtfList();
		list.printPtfsByProduct();
	}

	/**
	 * One PTF group as returned by listPtfGroups; level holds the numeric group level as text, and
	 * status holds a label chosen in listPtfGroups, which can also be In error, Not found or
	 * Unknown.
	 */
	static public class PtfGroup {
		public String name = "";
		public String desc = "";
		public String level = "";
		public String status = ""; // Installed, Not installed, Not applicable, Supported only
	};
	/**
	 * One installed product as returned by listProducts; the fields are copied from the Toolbox
	 * Product, and desc is filled only for entries that pass the load-state check.
	 */
	static public class ProductDesc {
		public String id = "";
		public String desc = "";
		public String feature = "";
		public String option = "";
		public String level = "";
	};

	/**
	 * Returns the installed products as an array that may be empty, or null off OS/400 or on any
	 * failure.
	 */
	public ProductDesc[] listProducts() {
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return null;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		ArrayList prods = new ArrayList(100);
		try {
			ProductList prodList = new ProductList(server);
			// The Toolbox filter keeps only installed products, and the load-state check below
			// narrows the list further.
			prodList.setProductFilter("*INSTLD");
			Product[] proda = prodList.getProducts();
			for (int i = 0; i < proda.length; ++i) {
				Product prod = proda[i];
				ProductDesc p = new ProductDesc();
				p.id = prod.getProductID();
				p.feature = prod.getFeatureID();
				p.option = prod.getProductOption();
				p.level = prod.getReleaseLevel();
				// only products with load state 90 are returned
				if (prod.getLoadState().equals("90")) {
					// The description is fetched only for entries that will be kept.
					p.desc = prod.getDescriptionText();
					prods.add(p);
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while getting PTF groups", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		// The presized array gives a typed ProductDesc[] in the order the products were found.
		return (ProductDesc[]) prods.toArray(new ProductDesc[prods.size()]);
	}

	/**
	 * Returns one PtfGroup per group, in the order the Toolbox gives them, or null off OS/400 or
	 * on failure; the array is sized up front, so every slot is filled on success.
	 */
	public PtfGroup[] listPtfGroups() {
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return null;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		PtfGroup[] groups = null;
		try {
			PTFGroupList pList = new PTFGroupList(server);
			PTFGroup[] pga = pList.getPTFGroup();
			groups = new PtfGroup[pga.length];
			for (int i = 0; i < pga.length; i++) {
				PTFGroup pg = pga[i];
				PtfGroup p = new PtfGroup();
				p.name = pg.getPTFGroupName();
				p.desc = pg.getPTFGroupDescription();
				p.level = Integer.toString(pg.getPTFGroupLevel());
				String status;
				// Maps the numeric group status to a label; any code outside 1 to 6 becomes
				// Unknown rather than failing, and 4, for example, gives Installed.
				switch (pg.getPTFGroupStatus()) {
					case 1 :
						status = "Not applicable";
						break;
					case 2 :
						status = "Supported only";
						break;
					case 3 :
						status = "Not installed";
						break;
					case 4 :
						status = "Installed";
						break;
					case 5 :
						status = "In error";
						break;
					case 6 :
						status = "Not found";
						break;
					default :
						status = "Unknown";
						break;
				}
				p.status = status;
				groups[i] = p;
			}
		} catch (Exception e) {
			KQLOG.EX("Error while getting PTF groups", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return groups;
	}

	/**
	 * Summary of one PTF as returned by listPtfsByGroup and listPtfsByProd; for a loaded status of
	 * 0 only id and status are set, and the other fields stay empty.
	 */
	static public class Ptf {
		public String id = "";
		public String status = "";
		public String date = "";
		public String product = "";
		public String feature = "";
		public String option = "";
		public String release = "";
		public String target = "";
	};

	/**
	 * Full view of one PTF from getPtfDetails; apars, dependents, prereqs and coreqs are
	 * newline-separated lists built from the Toolbox arrays.
	 */
	static public class PtfDetails {
		public String id = "";
		public String status = "";
		public String date = "";
		public String product = "";
		public String feature = "";
		public String option = "";
		public String release = "";
		public String target = "";
		public String superseded = "";
		public String apars = "";
		public String dependents = "";
		public String prereqs = "";
		public String coreqs = "";
	};

	/**
	 * Looks up one PTF by ID and fills a PtfDetails from it; returns null off OS/400 or when any
	 * Toolbox call throws.
	 */
	public PtfDetails getPtfDetails(String ptfId) {
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return null;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		PtfDetails p = new PtfDetails();
		try {
			PTF ptf = new PTF(server, ptfId);
			{
				p.id = ptf.getID();
				p.status = ptf.getLoadedStatus();
				// Status 0 skips all further lookups and is reported as Not loaded; any other code
				// becomes text, with 6 handled here and the rest through the Toolbox message
				// lookup.
				if (!p.status.equals("0")) {
					if (p.status.equals("6")) { // superseded
						p.status = "Superseded";
					} else {
						p.status = ptf.getLoadedStatusMessage(p.status);
					}
					if (ptf.getStatusDate() != null)
						p.date = ptf.getStatusDate().toString();
					p.product = ptf.getProductID();
					// This product ID gets a fixed label instead of a Product lookup; any other ID
					// is followed by a space and its description, when one is returned.
					if (p.product.equals("5722999")) {
						p.product += " Licensed Internal Code";
					} else {
						Product prod = new Product(server, p.product);
						if (prod.getDescriptionText() != null)
							p.product += " " + prod.getDescriptionText();
					}
					p.feature = ptf.getProductFeature();
					p.option = ptf.getProductOption();
					p.release = ptf.getReleaseLevel();
					p.target = ptf.getTargetRelease();
					// Reads the raw status again because p.status has already been replaced by
					// text above.
					if (ptf.getLoadedStatus().equals("6")) { // superseded
						p.superseded = ptf.getSupersedingPTF();
					}
					String[] apars = ptf.getAPARNumbers();
					String[] symptoms = ptf.getSymptomStrings();
					// Pairs each APAR with the symptom string at the same index, one pair per
					// line; for example, APARs A1 and A2 with symptoms s1 and s2 give A1 s1, a
					// newline, then A2 s2.
					for (int k = 0; k < apars.length; k++) {
						if (p.apars.length() > 0)
							p.apars = p.apars + '\n';
						p.apars += apars[k] + " " + symptoms[k];
					}
					PTF[] preReqs = ptf.getRequisitePTFs();
					for (int k = 0; k < preReqs.length; k++) {
						PTF preReq = preReqs[k];
						// Requisites are sorted by kind; one that is neither a pre- nor a
						// co-requisite is left out of both lists.
						if (preReq.isPreRequisite()) {
							if (p.prereqs.length() > 0)
								p.prereqs = p.prereqs + '\n';
							p.prereqs += preReq.getID();
						} else if (preReq.isCoRequisite()) {
							if (p.coreqs.length() > 0)
								p.coreqs = p.coreqs + '\n';
							p.coreqs += preReq.getID();
						}
					}

					PTF[] dependents = ptf.getDependentPTFs();
					for (int k = 0; k < dependents.length; k++) {
						if (p.dependents.length() > 0)
							p.dependents = p.dependents + '\n';
						PTF dependent = dependents[k];
						p.dependents += dependent.getID();
					}
				} else {
					p.status = "Not loaded";
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while retrieving PTF details", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return p;
	}

	/**
	 * Converts the PTFs of the first group whose name equals groupName exactly; returns null when
	 * no group matches, off OS/400 or on failure, and an empty array for a group with no PTFs.
	 */
	public Ptf[] listPtfsByGroup(String groupName) {
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return null;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		Ptf[] pa = null;
		try {
			PTFGroupList pList = new PTFGroupList(server);
			PTFGroup[] groups = pList.getPTFGroup();
			for (int i = 0; i < groups.length; i++) {
				PTFGroup group = groups[i];
				if (group.getPTFGroupName().equals(groupName)) {
					PTF[] ptfs = group.getPTFs();
					pa = new Ptf[ptfs.length];
					for (int j = 0; j < ptfs.length; j++) {
						PTF ptf = ptfs[j];
						Ptf p = new Ptf();
						pa[j] = p;
						p.id = ptf.getID();
						p.status = ptf.getLoadedStatus();
						if (!p.status.equals("0")) {
							if (p.status.equals("6")) { // superseded
								// Unlike getPtfDetails, this puts the superseding PTF ID into the
								// status text, because Ptf has no superseded field.
								p.status = "Superseded by " + ptf.getSupersedingPTF();
							} else {
								p.status = ptf.getLoadedStatusMessage(p.status);
							}
							if (ptf.getStatusDate() != null)
								p.date = ptf.getStatusDate().toString();
							p.product = ptf.getProductID();
							if (p.product.equals("5722999")) {
								p.product += " Licensed Internal Code";
							} else {
								Product prod = new Product(server, p.product);
								if (prod.getDescriptionText() != null)
									p.product += " " + prod.getDescriptionText();
							}
							p.feature = ptf.getProductFeature();
							p.option = ptf.getProductOption();
							p.release = ptf.getReleaseLevel();
							p.target = ptf.getTargetRelease();
						} else {
							p.status = "Not loaded";
						}
					}
					// The search stops at the first match, so a later group with the same name is
					// ignored.
					break;
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while listing PTFs", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return pa;
	}

	/**
	 * Converts the PTFs of one product and option into Ptf entries, using the same status and
	 * product rules as listPtfsByGroup; an empty array means no PTFs, and null means off OS/400 or
	 * a failure.
	 */
	public Ptf[] listPtfsByProd(String prodName, String option) {
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return null;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		ArrayList pa = new ArrayList(100);
		try {
			Product product = new Product(server, prodName, option);
			PTF[] ptfs = product.getPTFs(true);
				for (int j = 0; j < ptfs.length; j++) {
					PTF ptf = ptfs[j];
					Ptf p = new Ptf();
					pa.add(p);
					p.id = ptf.getID();
				p.status = ptf.getLoadedStatus();
					if (!p.status.equals("0")) {
							if (p.status.equals("6")) { // superseded
								p.status = "Superseded by " + ptf.getSupersedingPTF();
							} else {
								p.status = ptf.getLoadedStatusMessage(p.status);
							}
							if (ptf.getStatusDate() != null)
								p.date = ptf.getStatusDate().toString();
							p.product = ptf.getProductID();
							if (p.product.equals("5722999")) {
								p.product += " Licensed Internal Code";
							} else {
								Product prod = new Product(server, p.product);
								if (prod.getDescriptionText() != null)
									p.product += " " + prod.getDescriptionText();
							}
							p.feature = ptf.getProductFeature();
							p.option = ptf.getProductOption();
							p.release = ptf.getReleaseLevel();
							p.target = ptf.getTargetRelease();
					} else{
						p.status = "Not loaded";
					}
				}
		} catch (Exception e) {
			KQLOG.EX("Error while listing PTFs", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return (Ptf[]) pa.toArray(new Ptf[pa.size()]);
	}

	/** 
	 * Print information about the PTFs of the Toolbox, JDK and OS/400 products. 
	 */
	private boolean printPtfsByProduct() {
		// Returns false only off OS/400; any later failure is printed to standard error, after
		// which the method still disconnects and returns true.
		String os = System.getProperty("os.name");
		if (!os.equals("OS/400")) {
			return false;
		}
		AS400 server = new AS400(ADDRESS, USER, PWD);
		try {
			ProductList pList = new ProductList(server);
			// The product list is read without a filter; the three ID constants below choose which
			// products are printed.
			Product[] products = pList.getProducts();
			for (int i = 0; i < products.length; i++) {
				Product product = products[i];
				// for Toolbox:  5722JC1  for JDK: 5722JV1
				if (product.getProductID().equals(JAVA_TOOLBOX)
					|| product.getProductID().equals(JAVA_DEVELOPER_KIT)
					|| product.getProductID().equals(OS_400))  {

					PTF[] ptfs = product.getPTFs(true);
					for (int j = 0; j < ptfs.length; j++) {
						PTF ptf = ptfs[j];

						// Each PTF prints one summary line, built from several print calls and
						// ended by the println of the target release.
						System.out.print("PTF: " + ptf.getID());

						System.out.print(" Status: "
							+ ptf.getLoadedStatusMessage(ptf.getLoadedStatus()));
							
						System.out.print(" Status Date: "
							+ ptf.getStatusDate());
							
						System.out.print(" Product: "
							+ ptf.getProductID() + " "
							+ product.getDescriptionText().trim());
						System.out.print(" Feature: "
							+ ptf.getProductFeature());
						System.out.print(" Option: "
							+ ptf.getProductOption());
						System.out.print(" Release: "
							+ ptf.getReleaseLevel());
						System.out.println(" Target Release: "
							+ ptf.getTargetRelease());

						// Supersession is detected here by a non-empty superseding PTF ID, not by
						// status 6; a superseded PTF prints only that ID and skips the APAR,
						// requisite and dependent lines.
						if (!ptf.getSupersedingPTF().equals("")) {
							System.out.println(
								" Superseding PTF: "
									+ ptf.getSupersedingPTF());
						} else {
							String[] apars = ptf.getAPARNumbers();
							String[] symptoms = ptf.getSymptomStrings();
							for (int k = 0; k < apars.length; k++) {
								System.out.println(" Solves APAR: "
									+ apars[k] + " " + symptoms[k]);
							}

							PTF[] preReqs = ptf.getRequisitePTFs();
							for (int k = 0; k < preReqs.length; k++) {
								PTF preReq = preReqs[k];
								if (preReq.isPreRequisite()) 
								  System.out.println(" Pre-requisite: " + preReq.getID());  
								else if (preReq.isCoRequisite()) 
								System.out.println(" Co-requisite: " + preReq.getID());
							}

							PTF[] dependents = ptf.getDependentPTFs();
							for (int k = 0; k < dependents.length; k++) {
								PTF dependent = dependents[k];
								System.out.println(" Dependent: " + dependent.getID());
							}
						}
					}
				}
			}

		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		server.disconnectAllServices();
		return true;
	}

}
