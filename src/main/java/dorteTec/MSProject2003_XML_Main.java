package dorteTec;

import a.a_2;
import a.b;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Class which converts Microsofts MS Project XML exchange format to PAK.Suite XML intermediate format and vice versa.
 */
public class MSProject2003_XML_Main extends a_2 {

	// Logger-Instation
	private static Logger logger = Logger.getLogger(MSProject2003_XML_Main.class.getName());

	/**
	 * Method to test the functionality of the converter.
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {

		// Create converter instance and convert data
		logger.log(Level.INFO, "Converting...");

		MSProject2003_XML_Main msConv;
		if (!(msConv = new MSProject2003_XML_Main()).a(args))
			logger.log(Level.SEVERE, msConv.a());
	}

	/**
	 * Converts PAK.Suite XML intermediate format to MS Project 2003 XML.
	 * 
	 * @param doc
	 *            PAK.Suite XML Intermediate format document
	 * @param outFile
	 *            MS Project 2003 XML file path
	 */
	@Override
	public final boolean a(Document doc, String outFile) {

		if (doc != null) {
			try {
				Document msProject = this.a("Project", (String[]) null);
				Node project = msProject.getDocumentElement();

				// Create MS_Project root element
				Node tasks = this.a(msProject, "Tasks", null, null);
				Node resources = this.a(msProject, "Resources", null, null);
				Node assignments = this.a(msProject, "Assignments", null, null);

				// Lists
				ArrayList<String> rids = new ArrayList<>();
				// cons maps a task id to the ids of its predecessors. It is filled from the
				// interactions and read by buildTasks.
				HashMap<String, ArrayList<String>> cons = new HashMap<>();

				// Extract resources
				NodeList nlres = doc.getElementsByTagName("nlresources");
				NodeList lres = doc.getElementsByTagName("lresources");
				// Non-level resources are gathered first, so their Resource entries precede those
				// of level resources in the output.
				ArrayList<Node> resourceLists = new ArrayList<>(nlres.getLength() + lres.getLength());

				for (int i = 0; i < nlres.getLength(); i++)
					resourceLists.add(nlres.item(i));

				for (int i = 0; i < lres.getLength(); i++)
					resourceLists.add(lres.item(i));

				// If resources were found
				if (resourceLists.size() > 0) {
					for (int i1 = 0; i1 < resourceLists.size(); i1++) {

						// Get resources
						NodeList subresources = resourceLists.get(i1).getChildNodes();

						// Read all sub resources
						for (int i2 = 0; i2 < subresources.getLength(); i2++) {

							// Create resource in MS Project XML format
							Node res = this.a(msProject, "Resource", null, null);

							Node n1 = subresources.item(i2);
							try {
								// Check type of resource
								if (n1.getNodeName().equals("nonlevelResource")) {
									Element resource = (Element) n1;

									// Create UID
									res.appendChild(this.a(msProject, "UID", resource.getAttribute("id"), null));

									// Create name
									res.appendChild(this.a(msProject, "Name", resource.getAttribute("name"), null));

									// Create type
									res.appendChild(this.a(msProject, "Type", "1", null));

									// Append resource to current document
									resources.appendChild(res);

									// Put id in reference list for assignments
									rids.add(resource.getAttribute("id"));
								} else if (n1.getNodeName().equals("resource")) {
									Element resource = (Element) n1;
									res.appendChild(this.a(msProject, "UID", resource.getAttribute("id"), null));
									res.appendChild(this.a(msProject, "Name", resource.getAttribute("name"), null));
									// Type 0 here and Type 1 above mirror the import, where Type 0
									// becomes resource and Type 1 becomes nonlevelResource.
									res.appendChild(this.a(msProject, "Type", "0", null));

									resources.appendChild(res);

									rids.add(resource.getAttribute("id"));
								}
							} catch (ClassCastException e) {
								logger.info("Could not create all resources. " + e.getMessage());
							}

							// Extract sub resources
							if (n1.getNodeName().equals("subsystem")) {
								// Only one level of subsystem nesting below the resource lists is
								// descended.
								NodeList subsystemResources = subresources.item(i2).getChildNodes();

								// Read all sub resources
								for (int i3 = 0; i3 < subsystemResources.getLength(); i3++) {

									// Create resource in MS Project XML format
									Node res2 = this.a(msProject, "Resource", null, null);

									Node n2 = subsystemResources.item(i3);
									try {
										// Check type of resource
										if (n2.getNodeName().equals("nonlevelResource")) {
											Element resource = (Element) n2;

											// Create UID
											res2.appendChild(this.a(msProject, "UID", resource.getAttribute("id"), null));

											// Create name
											res2.appendChild(this.a(msProject, "Name", resource.getAttribute("name"), null));

											// Create type
											res2.appendChild(this.a(msProject, "Type", "1", null));

											// Append resource to current document
											resources.appendChild(res2);

											// Put id in reference list for
											// assignments
											rids.add(resource.getAttribute("id"));
										} else if (n2.getNodeName().equals("resource")) {
											Element resource = (Element) n2;

											res2.appendChild(this.a(msProject, "UID", resource.getAttribute("id"), null));

											res2.appendChild(this.a(msProject, "Name", resource.getAttribute("name"), null));

											res2.appendChild(this.a(msProject, "Type", "0", null));

											resources.appendChild(res2);

											rids.add(resource.getAttribute("id"));
										}
									} catch (ClassCastException e) {
										logger.info("Could not create all resources. " + e.getMessage());
									}

								}
							}
						}
					}
				}

				// Get links
				NodeList interactions = null;

				if ((interactions = doc.getElementsByTagName("interactions")).getLength() > 0) {
					// Only the first interactions element is read.
					NodeList links = interactions.item(0).getChildNodes();

					// Iterate all links
					for (int i1 = 0; i1 < links.getLength(); i1++) {
						if (links.item(i1).getNodeName().equals("interaction")) {
							/*******************************************
							 * Assignments
							 ************************************************/
							// Create assignment in MS Project XML
							// format
							Node assignment = this.a(msProject, "Assignment", null, null);

							Node n1;

							try {
								// Get node
								if ((n1 = links.item(i1)).getNodeName().equals("interaction")) {
									Element link = (Element) n1;

									// Check type
									String type = link.getAttribute("type");

									// Type 1 links feed the predecessor map and type 2 links
									// become assignments. Other types are ignored, and the
									// Assignment node made above is not attached.
									if (type.equals("1")) {
										// For a type 1 link X to Y, every type 0 or untyped link
										// ending at X adds its source as a predecessor of Y. With
										// the ids the import writes, m9 to p12 plus p9 to m9 give
										// cons["p12"] = ["p9"], later written as PredecessorUID p9
										// on task p12. Duplicates are not filtered, and the scan
										// is quadratic in the number of children.
										for (int i2 = 0; i2 < links.getLength(); i2++) {
											if (links.item(i2).getNodeName().equals("interaction")) {
												try {
													if (links.item(i2).getNodeName().equals("interaction")) {
														Element otherLink = (Element) links.item(i2);
														String otherType;
														String id;

														if (((otherType = otherLink.getAttribute("type")).equals("") || otherType.equals("0")) && otherLink.getAttribute("to").equals(link.getAttribute("from"))
																&& !(id = otherLink.getAttribute("from")).equals(""))
															// Put into map
															if (cons.containsKey(link.getAttribute("to"))) {
																// Get list
																cons.get(link.getAttribute("to")).add(id);
															} else {
																// Create
																// list
																ArrayList<String> predecessors = new ArrayList<>();
																predecessors.add(id);

																// Put list
																// to map
																cons.put(link.getAttribute("to"), predecessors);
															}
													}
												} catch (Exception e) {
												}
											}
										}
									} else if (type.equals("2")) {
										// Create UID
										assignment.appendChild(this.a(msProject, "UID", link.getAttribute("id"), null));

										// Create map UID
										assignment.appendChild(this.a(msProject, "TaskUID", link.getAttribute("to"), null));

										// Create reference to ressource
										assignment.appendChild(this.a(msProject, "ResourceUID", link.getAttribute("from"), null));

										double duration = 0;

										try {
											// A missing or non-numeric duration stays 0; a
											// negative one is used by its magnitude.
											duration = Math.abs(Double.parseDouble(link.getAttribute("duration")));
										} catch (NumberFormatException nfe) {
										}

										double minutes = duration - Math.floor(duration);

										// Build work string
										StringBuilder s = new StringBuilder().append("PT").append((int) Math.floor(duration)).append("H").append((int) Math.ceil(minutes * 60.0)).append("M0S");

										// Create work
										assignment.appendChild(this.a(msProject, "Work", s.toString(), null));

										// Add assignment to current
										// document
										assignments.appendChild(assignment);
									}
								}
							} catch (ClassCastException e) {
								logger.info("Could not create all resources. " + e.getMessage());
							}
						}
					}
				}
				// Get projects
				NodeList projects = null;

				// Check XML document
				if ((projects = doc.getElementsByTagName("projects")).getLength() > 0) {
					// Interactions were read first, so cons is complete before tasks are built.
					// Only the first projects element is converted, starting at outline level 0.
					tasks = buildTasks(msProject, tasks, projects.item(0), 0, cons);
				}

				// Append to root
				project.appendChild(tasks);

				// Tasks is attached even when empty, while Resources and Assignments only when
				// filled. The three keep the order Tasks, Resources, Assignments.
				if (resources.hasChildNodes()) {
					project.appendChild(resources);
				}

				if (assignments.hasChildNodes()) {
					project.appendChild(assignments);
				}

				// Output to file
				return this.b(msProject, outFile);
			} catch (DOMException e) {
				this.a("Could not transform Document completely! " + e.toString(), true);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// false is returned when doc is null or any exception was caught.
		return false;
	}

	/**
	 * Recursively creates MS Project tasks from the subsystems and producers below the given node.
	 * 
	 * @param msProject
	 *            MS Project document
	 * @param tasks
	 *            node the tasks are appended to
	 * @param n
	 *            node whose children are converted
	 * @param level
	 *            outline level of the created tasks
	 * @param cons
	 *            predecessors by task id
	 * @return the tasks node
	 */
	private Node buildTasks(Document msProject, Node tasks, Node n, int level, HashMap<String, ArrayList<String>> cons) {
		// get projects
		NodeList children = n.getChildNodes();

		// Iterate all projects
		for (int i1 = 0; i1 < children.getLength(); i1++) {

			Node n1;
			// A subsystem flagged createdByUser becomes a summary task, and its children go one
			// outline level deeper. Any other subsystem is passed through, and its children are
			// exported at the current level.
			if ((n1 = children.item(i1)).getNodeName().equals("subsystem")) {
				// Create task
				Node newTask = this.a(msProject, "Task", null, null);

				// Create project
				Element group = (Element) n1;

				// Create UID
				newTask.appendChild(this.a(msProject, "UID", group.getAttribute("id"), null));

				// Create name
				newTask.appendChild(this.a(msProject, "Name", group.getAttribute("name"), null));

				// Create outlining level
				newTask.appendChild(this.a(msProject, "OutlineLevel", String.valueOf(level), null));

				// Create summary
				newTask.appendChild(this.a(msProject, "Summary", "1", null));

				// Create fixed cost accrual
				newTask.appendChild(this.a(msProject, "FixedCostAccrual", "3", null));

				// Check if connection exists
				if (cons.containsKey(group.getAttribute("id"))) {
					// Get predecessors
					ArrayList<String> predecessors = cons.get(group.getAttribute("id"));

					// One PredecessorLink per list entry, in the order the links were found,
					// duplicates included.
					for (int i2 = 0; i2 < predecessors.size(); i2++) {

						// Create predecessor link
						Node link = newTask.appendChild(this.a(msProject, "PredecessorLink", null, null));

						link.appendChild(this.a(msProject, "PredecessorUID", predecessors.get(i2), null));

						link.appendChild(this.a(msProject, "Type", "1", null));
					}
				}

				// Check if subsystem was created by user
				if (group.getAttribute("createdByUser").equals("true")) {
					// Check UID
					if (newTask.hasChildNodes()) {
						// The summary is appended before its children because the output list is
						// flat, and only order and OutlineLevel carry the nesting.
						tasks.appendChild(newTask);

						// Recursive call
						this.buildTasks(msProject, tasks, n1, level + 1, cons);
					}
				} else {
					// Recursive call
					this.buildTasks(msProject, tasks, n1, level, cons);
				}
			} else if (n1.getNodeName().equals("producer")) {
				// Producers are exported only when createdByUser is "true"; other producers are
				// dropped silently.
				try {
					Element task = (Element) n1;

					// Check if producer was created by user
					if (task.getAttribute("createdByUser").equals("true")) {
						// Create task
						Node newTask = this.a(msProject, "Task", null, null);

						// Create UID
						newTask.appendChild(this.a(msProject, "UID", task.getAttribute("id"), null));

						// Create name
						newTask.appendChild(this.a(msProject, "Name", task.getAttribute("name"), null));

						// Create outlining level
						newTask.appendChild(this.a(msProject, "OutlineLevel", String.valueOf(level), null));

						// Create start time
						if (!task.getAttribute("startTime").equals("")) {
							// Dates are copied as text without conversion. An empty startTime
							// omits both Start and ConstraintDate, since the same value feeds
							// both.
							newTask.appendChild(this.a(msProject, "Start", task.getAttribute("startTime"), null));
						}

						if (!task.getAttribute("endTime").equals("")) {

							newTask.appendChild(this.a(msProject, "Finish", task.getAttribute("endTime"), null));
						}

						newTask.appendChild(this.a(msProject, "Summary", "0", null));
						// Create fixed cost accrual
						newTask.appendChild(this.a(msProject, "FixedCostAccrual", "3", null));

						// Create constraint date
						if (!task.getAttribute("startTime").equals("")) {
							newTask.appendChild(this.a(msProject, "ConstraintDate", task.getAttribute("startTime"), null));
						}

						if (!task.getAttribute("description").equals("")) {
							// Create note
							newTask.appendChild(this.a(msProject, "Notes", task.getAttribute("description"), null));
						}

						// Get predecessors
						if (cons.containsKey(task.getAttribute("id"))) {
							// Get predecessors
							ArrayList<String> predecessors = cons.get(task.getAttribute("id"));

							for (int i2 = 0; i2 < predecessors.size(); i2++) {

								// Create predecessor link
								Node link = newTask.appendChild(this.a(msProject, "PredecessorLink", null, null));

								link.appendChild(this.a(msProject, "PredecessorUID", predecessors.get(i2), null));

								link.appendChild(this.a(msProject, "Type", "1", null));
							}
						}

						// Check UID
						if (newTask.hasChildNodes()) {
							tasks.appendChild(newTask);
						}
					}
				} catch (ClassCastException e) {
					logger.info("Could not create all producers. " + e.getMessage());
				}
			}
		}
		return tasks;
	}

	/**
	 * Converts MS Project XML file to Intermediate XML Document.
	 * 
	 * 
	 * @param inFile
	 *            MS Project 2003 XML file path
	 * @param doc
	 *            PAK.Suite XML Intermediate format document.
	 */
	@Override
	public final Document a(String inFile, Document doc) {

		this.a("Importing file...", false);

		// Import inFile to string buffer
		StringBuffer sb = this.a(inFile);

		// Nothing is transformed when doc is null or the text read is empty; doc is returned as
		// given.
		if ((doc != null) && (sb.length() > 0)) {
			this.a("Transforming data...", false);

			try {
				// Create root
				Node root = doc.getDocumentElement();
				try {
					// Create input MS Project 2003 XML DOM without resolving external entities
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// External entities and external DTD loading are switched off, so names in the
					// input are not resolved to files or URLs. setFeature throws
					// ParserConfigurationException when a parser lacks a feature; the outer catch
					// then reports it, and doc comes back without new content.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					Document input = factory.newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString())));

					// Add root element (P2W4_XML element) to output DOM
					Node projects = this.a(doc, "projects", null, b.ID.a("p"));

					// Add root element (NL_Resources element) to output DOM
					Node nlresources = this.a(doc, "nlresources", null, b.ID.a("nlr"));

					// Add root element (L_Resources element) to output DOM
					Node lresources = this.a(doc, "lresources", null, b.ID.a("lr"));

					// Add interactions
					Node interactions = this.a(doc, "interactions", null, b.ID.a("i"));

					// Extract common elements in input XML DOM
					NodeList tasks = null;

					// Init variables
					Node projectNode = projects;

					Node grpNode;
					Node taskNode;
					Node taskElement;

					String uid = "";

					String name = "";
					int outLine = -1;
					// Starting at -1 means the first task never trims the stack.
					int lastOutline = -1;
					String summary = "0";
					int level = 0;
					boolean foundElement = true;
					HashMap<String, ArrayList<String>> tids = new HashMap<>();
					ArrayList<Node> parents = new ArrayList<>();
					// projects is the bottom of the stack and the parent of tasks that no open
					// summary encloses.
					parents.add(projects);

					ArrayList<String> parentIDs = new ArrayList<>();
					ArrayList<String> activityIDs = new ArrayList<>();

					// Get common "Task" element in input XML DOM
					tasks = input.getElementsByTagName("Task");

					// All elements are in
					// -- > PROJECT
					// -- -- > TASKS
					// Each element is a task

					// Iterate over all projects(PROJECT_ALL_BASE_PROJECT_DATA)
					for (int projectCounter = 0; projectCounter < tasks.getLength(); projectCounter++) {

						// Init variables
						uid = null;
						name = null;
						outLine = -1;
						summary = null;

						// Get task from list
						taskNode = tasks.item(projectCounter);

						// Reset flag
						foundElement = true;

						// Get first child of task element
						taskElement = taskNode.getFirstChild();

						// Get UID
						while (!taskElement.getNodeName().equalsIgnoreCase("UID")) {
							// Get next sibling
							taskElement = taskElement.getNextSibling();

							// If no more siblings exist, element could not be
							// found --> break out of inner loop
							if (taskElement == null) {
								foundElement = false;
								break;
							}
						}

						// Tasks without a UID element, or with an empty one, are skipped. Every id
						// below derives from the UID: for UID 7, interactions refer to p7 and m7,
						// and a summary becomes s7.
						if (foundElement && !(uid = taskElement.getTextContent()).equals("")) {
							// Transformation rule:
							// One for row --> subsystem and one
							// production
							// connect with association
							// Create new IDS and NAMES

							// PROJECT == PRODUCTION

							// Create input producer
							String[] producerAttr = b.ID.a("p" + uid);
							producerAttr[b.STARTVALUE.a()] = "0";
							producerAttr[b.STOPVALUE.a()] = "1";

							// Create input subsystem
							String[] subsystemAttr = b.ID.a("s_p" + uid);

							// Add production to list
							activityIDs.add("p" + uid);

							// Get first child of task element
							taskElement = taskNode.getFirstChild();

							// Get name
							while (!taskElement.getNodeName().equalsIgnoreCase("Name")) {
								// Get next sibling
								taskElement = taskElement.getNextSibling();

								// If no more siblings exist, element could
								// not
								// be found --> break out of inner loop
								if (taskElement == null) {
									foundElement = false;
									break;
								}
							}

							// A task without a Name element is skipped. In the name, the single
							// ellipsis character is replaced by three dots.
							if (foundElement) {
								// Extract name and replace character
								name = taskElement.getTextContent().replace("…", "...");

								// Input to subsystem
								subsystemAttr[b.NAME.a()] = name;

								// Input to production
								producerAttr[b.NAME.a()] = name;

								// Get first child of task element
								taskElement = taskNode.getFirstChild();

								// Get start
								while (!taskElement.getNodeName().equalsIgnoreCase("Start")) {
									// Get next sibling
									taskElement = taskElement.getNextSibling();

									// If no more siblings exist, element could
									// not be found --> break out of inner loop
									if (taskElement == null) {
										foundElement = false;
										break;
									}
								}

								// Start is optional. The flag is reset on both paths, so a missing
								// Start does not drop the task.
								if (foundElement) {
									producerAttr[b.STARTTIME.a()] = taskElement.getTextContent();

									// Reset flag
									foundElement = true;
								} else {
									// Reset flag
									foundElement = true;
								}

								// Get first child of task element
								taskElement = taskNode.getFirstChild();

								// Get outline level
								while (!taskElement.getNodeName().equalsIgnoreCase("OutlineLevel")) {
									// Get next sibling
									taskElement = taskElement.getNextSibling();

									// If no more siblings exist, element could
									// not be found --> break out of inner loop
									if (taskElement == null) {
										foundElement = false;
										break;
									}
								}

								// A missing OutlineLevel leaves taskElement null. The resulting
								// exception is caught just like a non-integer value, and the task
								// is skipped.
								try {
									// Extract data
									outLine = Integer.parseInt(taskElement.getTextContent());
								} catch (Exception e) {
									foundElement = false;
								}

								if (foundElement) {
									// Get first child of task element
									taskElement = taskNode.getFirstChild();

									// Get summary
									while (!taskElement.getNodeName().equalsIgnoreCase("Summary")) {
										// Get next sibling
										taskElement = taskElement.getNextSibling();

										// If no more siblings exist, element
										// could not be found --> break out of
										// inner loop
										if (taskElement == null) {
											foundElement = false;
											break;
										}
									}

									// Init default summary
									summary = "0";

									// Without a Summary element the task counts as a normal task;
									// the text is trimmed before it is compared with "1".
									if (foundElement) {
										summary = taskElement.getTextContent().trim();
									}

									// Check if it is a new structure
									if (outLine < lastOutline) {
										// Cut deeper levels
										for (int levelCounter = parents.size() - 1; levelCounter > outLine; levelCounter--) {
											parents.remove(levelCounter);
											parentIDs.remove(levelCounter - 1);
										}
										projectNode = parents.get(parents.size() - 1);
									}

									// Check summary
									if (summary.equals("1")) {

										// Create new production
										subsystemAttr[b.ID.a()] = "s" + uid;
										subsystemAttr[b.CREATEDBYUSER.a()] = "true";

										// Add empty list
										tids.put("s" + uid, new ArrayList<>());

										// Add production to list
										activityIDs.add("s" + uid);

										// A non-empty parentIDs means a summary is open,
										// and its last entry is the producer id of the innermost
										// one. So task 7 under summary 3 yields interaction
										// i_m7_p3 of type 1, from m7 to p3.
										if (parentIDs.size() > 0) {

											// Create link
											String[] containerAttr;
											(containerAttr = b.ID.a("i_m" + uid + "_" + parentIDs.get(parentIDs.size() - 1)))[b.NAME.a()] = "container_m"
													+ uid + "_"
													+ parentIDs.get(parentIDs.size() - 1);

											// Create description
											containerAttr[b.DESCRIPTION.a()] = "container_m"
													+ uid + "_"
													+ parentIDs.get(parentIDs.size() - 1);

											// Create from
											containerAttr[b.FROM.a()] = "m"
													+ uid;

											// Create to
											containerAttr[b.TO.a()] = parentIDs.get(parentIDs.size() - 1);

											// Create type
											containerAttr[b.TYPE.a()] = "1";

											// Add element
											interactions.appendChild(this.a(doc, "interaction", null, containerAttr));
										}

										// Create subsystem
										grpNode = this.a(doc, "subsystem", null, subsystemAttr);

										// Save actual level
										for (int levelCounter = 1; outLine + 1 >= parents.size(); levelCounter++) {
											// Pushes the new summary until the stack holds
											// outLine+2 entries, so it sits at index outLine+1.
											// level keeps the most entries pushed by any single
											// summary. A first summary at level 1 on a bare stack
											// pushes twice: from size 1 to 2, then to 3.
											parents.add(grpNode);
											parentIDs.add("p" + uid);

											// Set max. level
											if (levelCounter > level)
												level = levelCounter;
										}
										projectNode.appendChild(grpNode);

										// Create reference
										projectNode = grpNode;

										// A summary whose stack is deeper than level+1 gets a
										// milestone, otherwise a factor; both get id m<UID> and
										// external id p<UID>. Take a level-0 project summary
										// followed by a level-1 summary. The first leaves size 2
										// with level 1 and gets a factor. The second reaches size
										// 3 and gets a milestone.
										if (parents.size() > level + 1) {
											// Create milestone
											String[] milestoneAttr;
											(milestoneAttr = b.ID.a("m" + uid))[b.NAME.a()] = producerAttr[b.NAME.a()];

											// Set external ID
											milestoneAttr[b.EXTERNALID.a()] = "p" + uid;

											// Add milestone
											projectNode.appendChild(this.a(doc, "milestone", null, milestoneAttr));
										} else {
											// Create factor
											String[] factorAttr;
											(factorAttr = b.ID.a("m" + uid))[b.NAME.a()] = producerAttr[b.NAME.a()];

											// Set external ID
											factorAttr[b.EXTERNALID.a()] = "p" + uid;

											// Add factor
											projectNode.appendChild(this.a(doc, "factor", null, factorAttr));
										}

										// Add production
										projectNode.appendChild(this.a(doc, "producer", null, producerAttr));

									} else {
										// Create subsystem
										grpNode = this.a(doc, "subsystem", null, subsystemAttr);

										// Create milestone
										String[] milestoneAttr;
										(milestoneAttr = b.ID.a("m" + uid))[b.NAME.a()] = producerAttr[b.NAME.a()];

										// Set external ID
										milestoneAttr[b.EXTERNALID.a()] = "p" + uid;

										// Add milestone
										grpNode.appendChild(this.a(doc, "milestone", null, milestoneAttr));

										// Add producer
										producerAttr[b.CREATEDBYUSER.a()] = "true";

										// The wrapper subsystem carries no createdByUser flag
										// while its producer does. On export, only the producer
										// becomes a task, at the wrapper's parent level.
										grpNode.appendChild(this.a(doc, "producer", null, producerAttr));

										// Add group to tree
										projectNode.appendChild(grpNode);

										// Same container link as for summaries, added here after
										// the wrapper subsystem is attached to its parent.
										if (parentIDs.size() > 0) {

											// Create link
											String[] containerAttr;
											(containerAttr = b.ID.a("i_m" + uid + "_" + parentIDs.get(parentIDs.size() - 1)))[b.NAME.a()] = "container_m"
													+ uid + "_"
													+ parentIDs.get(parentIDs.size() - 1);

											// Create description
											containerAttr[b.DESCRIPTION.a()] = "container_m"
													+ uid + "_"
													+ parentIDs.get(parentIDs.size() - 1);

											// Create from
											containerAttr[b.FROM.a()] = "m"
													+ uid;

											// Create to
											containerAttr[b.TO.a()] = parentIDs.get(parentIDs.size() - 1);

											// Create type
											containerAttr[b.TYPE.a()] = "1";

											// Add element
											interactions.appendChild(this.a(doc, "interaction", null, containerAttr));
										}
									}

									// Create link
									NamedNodeMap attributes = projectNode.getAttributes();
									// tids only holds keys added for summaries above. So a task is
									// recorded only when its parent is a summary, and tasks under
									// the projects root are not listed.
									String id = attributes.getNamedItem("id").getTextContent();

									if (tids.containsKey(id)) {
										tids.get(id).add(uid);
									}

									// Create link
									String[] mapping;
									(mapping = b.ID.a("i_p" + uid + "_m"
											+ uid))[b.NAME.a()] = "associated_p"
											+ uid + "_m"
											+ uid;

									// Create description
									mapping[b.DESCRIPTION.a()] = "associated_p"
											+ uid + "_m"
											+ uid;

									// Create from
									mapping[b.FROM.a()] = "p"
											+ uid;

									// Create to
									mapping[b.TO.a()] = "m"
											+ uid;

									// Create type
									mapping[b.TYPE.a()] = "0";

									// Add element
									interactions.appendChild(this.a(doc, "interaction", null, mapping));

									// Get last child of task element
									taskElement = taskNode.getLastChild();

									// Get preceding task
									while (foundElement) {
										// Find preceding task
										while (!taskElement.getNodeName().equalsIgnoreCase("PredecessorLink")) {
											// Get previous sibling
											taskElement = taskElement.getPreviousSibling();

											// If no more siblings exist,
											// element could not be found
											// --> break out of inner loop
											if (taskElement == null) {
												foundElement = false;
												break;
											}
										}

										if (foundElement) {

											// Cover preceding tasks
											Node predecessorElement = taskElement.getFirstChild();

											// Get UID
											while (!predecessorElement.getNodeName().equalsIgnoreCase("PredecessorUID")) {
												// Get next sibling
												predecessorElement = predecessorElement.getNextSibling();

												// If no more siblings exist,
												// element could not be found
												// --> break out of inner loop
												if (predecessorElement == null) {
													foundElement = false;
													break;
												}
											}

											if (foundElement) {
												String predecessorUID;
												// A link with empty PredecessorUID text emits
												// nothing. A predecessor that is a summary is
												// replaced by every task recorded under it.
												// Otherwise a single type 1 link m<pred> to p<this>
												// is added: task 9 after task 4 gives i_m4_p9.
												if (!(predecessorUID = predecessorElement.getTextContent()).equals("")) {

													// Check if tasks exist with
													// id
													if (tids.containsKey("s" + predecessorUID)) {
														// Get tasks
														ArrayList<String> summaryTasks = tids.get("s" + predecessorUID);

														for (int i2 = 0; i2 < summaryTasks.size(); i2++) {
															// Compares references, not text. It skips only the
															// entry that is the very String object held in uid,
															// which is the object stored for this task when its
															// parent is this summary.
															if (summaryTasks.get(i2) != uid) {
																// Create link
																String[] predecessorAttr;
																(predecessorAttr = b.ID.a("i_m"
																		+ summaryTasks.get(i2) + "_p"
																		+ uid))[b.NAME.a()] = "predecessor_m"
																		+ summaryTasks.get(i2) + "_p"
																		+ uid;

																// Create description
																predecessorAttr[b.DESCRIPTION.a()] = "predecessor_m"
																		+ summaryTasks.get(i2) + "_p"
																		+ uid;

																// Create from
																predecessorAttr[b.FROM.a()] = "m"
																		+ summaryTasks.get(i2);

																// Create to
																predecessorAttr[b.TO.a()] = "p"
																		+ uid;

																// Create type
																predecessorAttr[b.TYPE.a()] = "1";

																// Add element
																interactions.appendChild(this.a(doc, "interaction", null, predecessorAttr));
															}
														}
													} else {
														// Create link
														String[] predecessorAttr;
														(predecessorAttr = b.ID.a("i_m" + predecessorUID + "_p" + uid))[b.NAME.a()] = "predecessor_m"
																+ predecessorUID + "_p" + uid;

														// Create description
														predecessorAttr[b.DESCRIPTION.a()] = "predecessor_m"
																+ predecessorUID + "_p" + uid;

														// Create from
														predecessorAttr[b.FROM.a()] = "m" + predecessorUID;

														// Create to
														predecessorAttr[b.TO.a()] = "p" + uid;

														// Create type
														predecessorAttr[b.TYPE.a()] = "1";

														// Add element
														interactions.appendChild(this.a(doc, "interaction", null, predecessorAttr));
													}

													// Go to next preceding tasks
													if (!(taskElement = taskElement.getPreviousSibling()).getTextContent().equalsIgnoreCase("PredecessorLink")) {
														// Reset flag
														foundElement = true;
													} else {
														// Break out of main loop
														break;
													}
												} else {
													// Go to next preceding tasks
													taskElement = taskElement.getPreviousSibling();
												}
											}
										}
									}

									// Set last outline
									lastOutline = outLine;
								}
							}
						}
					}

					/*
					 * Extract resources
					 */

					// Get common "Resource" element in input XML DOM
					NodeList resources = input.getElementsByTagName("Resource");

					// All elements are in
					// -- > PROJECT
					// -- -- > RESOURCES
					// Each element is a resource

					// Iterate over all resources
					for (int projectCounter = 0; projectCounter < resources.getLength(); projectCounter++) {

						// Init variables
						uid = null;
						name = null;

						int resType = -1;

						// Get resource from list
						taskNode = resources.item(projectCounter);

						// Get first child of resource element
						taskElement = taskNode.getFirstChild();

						// Reset flag
						foundElement = true;

						// Get UID
						while (!taskElement.getNodeName().equalsIgnoreCase("UID")) {
							// Get next sibling
							taskElement = taskElement.getNextSibling();

							// If no more siblings exist, element could not be
							// found --> break out of inner loop
							if (taskElement == null) {
								foundElement = false;
								break;
							}
						}

						if (foundElement && !(uid = taskElement.getTextContent()).equals("")) {

							/****************************************
							 * ELEMENT (resource)
							 **************************************************/

							// Create resource attributes
							String[] resourceAttr = b.ID.a(uid);

							// r<UID> is recorded as soon as the UID is read, before Name and Type
							// are checked.
							activityIDs.add("r" + uid);

							// Get first child of resource element
							taskElement = taskNode.getFirstChild();

							// Get name
							while (!taskElement.getNodeName().equalsIgnoreCase("Name")) {
								// Get next sibling
								taskElement = taskElement.getNextSibling();

								// If no more siblings exist, element could not
								// be found --> break out of inner loop
								if (taskElement == null) {
									foundElement = false;
									break;
								}
							}

							// A resource without a Name element is skipped.
							if (foundElement) {
								resourceAttr[b.NAME.a()] = taskElement.getTextContent();

								// Get first child of resource element
								taskElement = taskNode.getFirstChild();

								// Get type
								while (!taskElement.getNodeName().equalsIgnoreCase("Type")) {
									// Get next sibling
									taskElement = taskElement.getNextSibling();

									// If no more siblings exist, element
									// could not be found --> break out of
									// inner loop
									if (taskElement == null) {
										foundElement = false;
										break;
									}
								}

								// A missing Type leaves taskElement null. The resulting exception
								// is caught just like a non-integer value, and the resource is
								// skipped.
								try {
									// Extract data
									resType = Integer.parseInt(taskElement.getTextContent());

								} catch (Exception e) {
									foundElement = false;
								}

								if (foundElement) {

									// Create subsystem
									String[] subsystemAttr;
									(subsystemAttr = b.ID.a("s_r"
											+ resourceAttr[b.ID.a()]))[b.NAME.a()] = resourceAttr[b.NAME.a()];
									// This reads the id entry before the cases below prefix it
									// with r, so the subsystem id does not carry that prefix.
									grpNode = this.a(doc, "subsystem", null, subsystemAttr);

									// Types other than 0 and 1 match no case: the subsystem is
									// built but never attached.
									switch (resType) {
									// Local resource
									case 0:

										// Create resource
										resourceAttr[b.ID.a()] = "r"
												+ resourceAttr[b.ID.a()];

										// Create resource
										grpNode.appendChild(this.a(doc, "resource", null, resourceAttr));

										// Add to list
										lresources.appendChild(grpNode);

										break;

									// Nonlocal resource
									case 1:

										// Create nonlocal resource
										resourceAttr[b.ID.a()] = "r"
												+ resourceAttr[b.ID.a()];
										resourceAttr[b.VALUE.a()] = "1";
										resourceAttr[b.FORMULA.a()] = "1";

										// Create nonlocal resource
										grpNode.appendChild(this.a(doc, "nonlevelResource", null, resourceAttr));

										// Add to list
										nlresources.appendChild(grpNode);

										break;
									}
								}
							}
						}
					}

					/*
					 * Extract assignments
					 */

					// Get common "Assignment" element in input XML DOM
					NodeList assignments = input.getElementsByTagName("Assignment");

					// All elements are in
					// -- > PROJECT
					// -- -- > ASSIGNMENTS
					// Each element is an assignment

					// Iterate over all assignments
					for (int projectCounter = 0; projectCounter < assignments.getLength(); projectCounter++) {

						// Init variables
						uid = null;
						String taskUID = null;

						// Get assignment from list
						taskNode = assignments.item(projectCounter);

						// Get first child of assignment element
						taskElement = taskNode.getFirstChild();

						// Reset flag
						foundElement = true;

						// Get UID
						while (!taskElement.getNodeName().equalsIgnoreCase("UID")) {
							// Get next sibling
							taskElement = taskElement.getNextSibling();

							// If no more siblings exist, element could not be
							// found --> break out of inner loop
							if (taskElement == null) {
								foundElement = false;
								break;
							}
						}

						// Assignments without a UID, or with an empty one, are skipped; the UID is
						// part of every interaction id built below.
						if (foundElement && !(uid = taskElement.getTextContent()).equals("")) {

							/****************************************
							 * ASSIGNMENT (resource)
							 **************************************************/

							// Get first child of assignment element
							taskElement = taskNode.getFirstChild();

							// Get UID of task
							while (!taskElement.getNodeName().equalsIgnoreCase("TaskUID")) {
								// Get next sibling
								taskElement = taskElement.getNextSibling();

								// If no more siblings exist, element could not
								// be found --> break out of inner loop
								if (taskElement == null) {
									foundElement = false;
									break;
								}
							}

							// Tasks and resources were processed earlier, so the p and r ids
							// checked here are already recorded. Assignments naming an unknown
							// task or resource produce nothing.
							if (foundElement && !(taskUID = taskElement.getTextContent()).equals("")

							&& activityIDs.contains("p" + taskUID)) {

								// Get first child of assignment element
								taskElement = taskNode.getFirstChild();

								// Get UID of resource
								while (!taskElement.getNodeName().equalsIgnoreCase("ResourceUID")) {
									// Get next sibling
									taskElement = taskElement.getNextSibling();

									// If no more siblings exist, element could
									// not be found --> break out of inner loop
									if (taskElement == null) {
										foundElement = false;
										break;
									}
								}

								if (foundElement) {
									String resUID;
									if (!(resUID = taskElement.getTextContent()).equals("")
											&& activityIDs.contains("r"
													+ resUID)) {

										// Check if resource corresponds to
										// subsystem
										if (tids.containsKey("s" + taskUID)) {
											// Get activities
											ArrayList<String> summaryTasks = tids.get("s" + taskUID);
											// An assignment to a summary task is spread over every
											// task recorded under that summary, with one
											// interaction per task. Ids take the form
											// i_r<resource>_<assignment>_p<task>, so resource 3,
											// assignment 12 and task 7 give i_r3_12_p7.
											for (int activityCounter = 0; activityCounter < summaryTasks.size(); activityCounter++) {
												if (summaryTasks.get(activityCounter) != uid) {
													// Create mapping
													String[] assignmentAttr;
													(assignmentAttr = b.ID.a("i_r"
															+ resUID + "_"
															+ uid + "_p"
															+ summaryTasks.get(activityCounter)))[b.NAME.a()] = "assignment_r"
															+ resUID + "_p"
															+ summaryTasks.get(activityCounter);

													// Set description
													assignmentAttr[b.DESCRIPTION.a()] = "assignment_r"
															+ resUID + "_p"
															+ summaryTasks.get(activityCounter);

													// Set from
													assignmentAttr[b.FROM.a()] = "r"
															+ resUID;

													// Set to
													assignmentAttr[b.TO.a()] = "p"
															+ summaryTasks.get(activityCounter);

													// Set type
													assignmentAttr[b.TYPE.a()] = "2";

													double duration = 0;

													// Get first child of
													// assignment element
													taskElement = taskNode.getFirstChild();

													// Get Work
													while (!taskElement.getNodeName().equalsIgnoreCase("Work")) {
														// Get next sibling
														taskElement = taskElement.getNextSibling();

														// If no more siblings
														// exist, element could
														// not be found -->
														// break out of inner
														// loop
														if (taskElement == null) {
															foundElement = false;
															break;
														}
													}

													// Any failure here, including a missing Work element
													// that leaves taskElement null, keeps the duration
													// attribute unset; the interaction is still added.
													try {
														// Init variables
														int days = 0;
														int hours = 0;
														int minutes = 0;
														int seconds = 0;
														// Work is read in the form PT<h>H<m>M<s>S.
														// PT7H30M15S gives 7 + 30/60 + 15/3600, about 7.504
														// hours. The day part is the text between the first
														// character and T, which is empty in this form.
														String day;

														// Get workdays
														if (!(day = taskElement.getTextContent().substring(1, taskElement
																.getTextContent().indexOf("T"))).equals("")) {
															days = Integer.parseInt(day);
														}

														// Get workhours
														String hour;
														if (!(hour = taskElement.getTextContent().substring(2, taskElement
																.getTextContent().indexOf("H"))).equals("")) {
															hours = Integer.parseInt(hour);
														}

														// Get workminutes
														String minute;
														if (!(minute = taskElement.getTextContent().substring(taskElement
																.getTextContent().indexOf("H") + 1, taskElement
																.getTextContent().indexOf("M"))).equals("")) {
															minutes = Integer.parseInt(minute);
														}

														// Get workseconds
														String second;
														if (!(second = taskElement.getTextContent().substring(taskElement
																.getTextContent().indexOf("M") + 1, taskElement
																.getTextContent().indexOf("S"))).equals("")) {
															seconds = Integer.parseInt(second);
														}

														// Calculate duration
														duration = hours;

														/*
														 * Add days.
														 */
														duration += days * 24;

														/*
														 * Add minutes.
														 */
														duration += minutes / 60.0;

														/*
														 * Add seconds
														 */
														duration += seconds / 3600.0;

													} catch (Exception e) {
														foundElement = false;
													}

													if (foundElement) {
														// Add duration to list
														// of
														// assignments
														assignmentAttr[b.DURATION.a()] = String.valueOf(duration);
													}

													// Add element
													interactions.appendChild(this.a(doc, "interaction", null, assignmentAttr));

												}
											}
										} else {
											// Create mapping
											String[] assignmentAttr;
											(assignmentAttr = b.ID.a("i_r"
													+ resUID + "_"
													+ uid + "_p"
													+ taskUID))[b.NAME.a()] = "assignment_r"
													+ resUID + "_p"
													+ taskUID;

											// Set description
											assignmentAttr[b.DESCRIPTION.a()] = "assignment_r"
													+ resUID + "_p"
													+ taskUID;

											// Set from
											assignmentAttr[b.FROM.a()] = "r"
													+ resUID;

											// Set to
											assignmentAttr[b.TO.a()] = "p"
													+ taskUID;

											// Set type
											assignmentAttr[b.TYPE.a()] = "2";

											double duration = 0;

											// Get first child of assignment element
											taskElement = taskNode.getFirstChild();

											// Get Work
											while (!taskElement.getNodeName().equalsIgnoreCase("Work")) {
												// Get next sibling
												taskElement = taskElement.getNextSibling();

												// If no more siblings exist,
												// element could not be found
												// --> break out of inner loop
												if (taskElement == null) {
													foundElement = false;
													break;
												}
											}

											// A missing Work element or a parse failure leaves the
											// duration attribute unset, but the interaction is
											// still appended.
											try {
												// Init variables
												int days = 0;
												int hours = 0;
												int minutes = 0;
												int seconds = 0;
												// Same Work parsing as for summary tasks: PT8H0M0S
												// gives 8.0 hours.
												String day;

												// Get workdays
												if (!(day = taskElement.getTextContent().substring(1, taskElement.getTextContent().indexOf("T"))).equals("")) {
													days = Integer.parseInt(day);
												}

												// Get workhours
												String hour;
												if (!(hour = taskElement.getTextContent().substring(2, taskElement.getTextContent().indexOf("H"))).equals("")) {
													hours = Integer.parseInt(hour);
												}

												// Get workminutes
												String minute;
												if (!(minute = taskElement.getTextContent().substring(taskElement.getTextContent().indexOf("H") + 1,
														taskElement.getTextContent().indexOf("M"))).equals("")) {
													minutes = Integer.parseInt(minute);
												}

												// Get workseconds
												String second;
												if (!(second = taskElement.getTextContent().substring(taskElement.getTextContent().indexOf("M") + 1,
														taskElement.getTextContent().indexOf("S"))).equals("")) {
													seconds = Integer.parseInt(second);
												}

												// Calculate duration
												duration = hours;

												/*
												 * Add days.
												 */
												duration += days * 24;

												/*
												 * Add minutes.
												 */
												duration += minutes / 60.0;

												/*
												 * Add seconds
												 */
												duration += seconds / 3600.0;

											} catch (Exception e) {
												foundElement = false;
											}

											if (foundElement) {
												// Add duration to list of
												// assignments
												assignmentAttr[b.DURATION.a()] = String.valueOf(duration);
											}

											// Add element
											interactions.appendChild(this.a(doc, "interaction", null, assignmentAttr));
										}
									}
								}
							}
						}
					}

					// Normalize Document
					root.normalize();

					// Output
					this.a("Document complete!", false);

					// Append nodes to root
					if (projects.hasChildNodes())
						root.appendChild(projects);
					// Empty sections are not attached. Local resources are attached before
					// non-local ones.
					if (lresources.hasChildNodes())
						root.appendChild(lresources);
					if (nlresources.hasChildNodes())
						root.appendChild(nlresources);
					if (interactions.hasChildNodes())
						root.appendChild(interactions);
					// When root already had children, this message is not issued, even if nothing
					// new was converted.
					if (!root.hasChildNodes())
						this.a("Document is empty!", true);

				} catch (DOMException e) {
					this.a("Could not transform Document completely! " + e.toString(), true);
					e.printStackTrace();
				} catch (SAXParseException err) {
					this.a("Could not convert to XML! " + err.getMessage(), true);
					this.a("\n" + "** Parsing error" + ", line " + err.getLineNumber() + ", uri " + err.getSystemId(), false);
					err.printStackTrace();
				}
			} catch (Exception e) {
				this.a("Could not convert Document! " + e.toString(), true);
				e.printStackTrace();
			}

		}

		// doc is returned also when nothing was transformed or an error was caught; only the
		// messages and stack traces show the failure.
		return doc;
	}

}
