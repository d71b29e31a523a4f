/*
 * Builds an HTML reference of the configuration item descriptors held in DescriptorRegistry, which
 * the static initializer boots before any instance reads it. The constructor keeps descriptors
 * that have a description and whose type prefix is in the given list, or every such descriptor
 * when the list is empty, and sorts them by type name. It then gives that list to the writer so
 * the writer can link types. generateCiReference writes a table of contents grouped by kind, then
 * one detail section per CI. generateDocument wraps the same output in the full page skeleton.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiReferenceGenerator {

	private List<String> prefixes;
	private List<Descriptor> cis;
	private CiReferenceHtmlWriter doc;

	static {
		// Runs once, when the class loads, so the registry is filled before any constructor calls
		// findDescriptors.
		LocalBooter.bootWithoutGlobalContext();
	}

	private static final Logger logger = LoggerFactory.getLogger(CiReferenceGenerator.class);

	public CiReferenceGenerator(List<String> prefixes, CiReferenceHtmlWriter writer) {
		this.prefixes = prefixes;
		// findDescriptors reads prefixes through shouldInclude, so it must run after the field is
		// assigned above.
		this.cis = findDescriptors();
		this.doc = writer;
		// The writer uses this list to decide which type names become in-page links rather than
		// plain text.
		this.doc.setCis(cis);
	}

	public void generateCiReference() {
		// An empty prefix list means no filtering, so every described CI is documented.
		logger.info("Generating documentation for "+(!prefixes.isEmpty() ? ("CIs with prefix '" + prefixes + "'" ) : "all CIs"));
		doc.startCiReference();
		ciSummary();
		ciDetails();
		doc.endCiReference();
	}

	/**
	 * Adds the html, head and body wrappers; generateCiReference alone emits only the inner div
	 * fragment.
	 */
	public void generateDocument() {
		doc.startDocument();
		generateCiReference();
		doc.endDocument();
	}

	private void ciSummary() {
		doc.tocHeader();
		// A descriptor that matches several of the first three predicates is listed under each of
		// them. otherCIs collects the descriptors that match none of them.
		tableOfContents(Collections2.filter(cis, CiPredicates.DEPLOYABLE), "Deployables");
		tableOfContents(Collections2.filter(cis, CiPredicates.DEPLOYED), "Deployeds");
		tableOfContents(Collections2.filter(cis, CiPredicates.CONTAINER), "Containers");
		tableOfContents(Collections2.filter(cis, CiPredicates.otherCIs()), "Other Configuration Items");
	}

	private void ciDetails() {
		doc.detailsHeader();

		for (Descriptor ci : cis) {
			doc.ciDetailTitle(ci.getType());
			doc.ciTypeInfo(ci);
			doc.ciDescription(ci.getDescription());

			// Properties come required-first, then by name. The four filters below split them with
			// no overlap: hidden properties go only to HIDDEN, and a containment property is a
			// parent or a child depending on whether its kind is CI. Filtering keeps the sorted
			// order.
			Collection<PropertyDescriptor> properties = sortProperties(ci.getPropertyDescriptors());
			doc.ciProperties(Collections2.filter(properties, PropertyPredicates.PARENT), "Parent");
			doc.ciProperties(Collections2.filter(properties, PropertyPredicates.CHILDREN), "Children");
			doc.ciProperties(Collections2.filter(properties, PropertyPredicates.PUBLIC), "Public Properties");
			doc.ciProperties(Collections2.filter(properties, PropertyPredicates.HIDDEN), "Hidden Properties");

			Collection<MethodDescriptor> methods = sortMethods(ci.getControlTasks());
			controlTasks(methods, "Control Tasks");

			doc.detailsSeparator();
		}
	}

	/**
	 * Writes nothing when a CI has no control tasks. The row counter drives the even/odd striping.
	 */
	private void controlTasks(Collection<MethodDescriptor> methods, String category) {
		if (methods.isEmpty()) {
			return;
		}
		doc.startControlTask(category);
		int row = 0;
		for (MethodDescriptor method : methods) {
			doc.controlTaskMethod(method, row);
			row++;
		}
		doc.endControlTask();
	}

	/**
	 * An empty category gets no header and no table. The row index starts at 0 in each category,
	 * so every table's striping restarts.
	 */
	private void tableOfContents(Collection<Descriptor> cis, String category) {
		if (cis.isEmpty()) {
			return;
		}
		doc.categoryHeader(category);
		doc.startToc();
		int row = 0;
		for (Descriptor ci : cis) {
			doc.tocEntry(ci, extractFirstSentence(ci.getDescription()), row);
			row++;
		}
		doc.endToc();
	}

	/**
	 * Returns the text before the first period, without the period. For example, "Deploys files.
	 * Then more." gives "Deploys files". Text with no period is returned whole, and null becomes
	 * the empty string.
	 */
	private static String extractFirstSentence(String text) {
		if (text == null) {
			return "";
		}
		if (text.indexOf(".") > -1) {
			return text.substring(0, text.indexOf("."));
		} else {
			return text;
		}
	}

	private List<Descriptor> findDescriptors() {
		Collection<Descriptor> filtered = Collections2.filter(DescriptorRegistry.getDescriptors(), new Predicate<Descriptor>() {
			@Override
			public boolean apply(Descriptor input) {
				// Descriptors with a null description are left out of both the summary and the
				// details.
				return input.getDescription() != null && shouldInclude(input.getType());
			}
		});
		List<Descriptor> needsRefDoc = Lists.newArrayList(filtered);
		Collections.sort(needsRefDoc, new Comparator<Descriptor>() {
			@Override
			public int compare(Descriptor o1, Descriptor o2) {
				// Orders by the type's string form, so the summary and the detail sections share
				// one alphabetical order.
				return o1.getType().toString().compareTo(o2.getType().toString());
			}
		});

		logger.info("Found {} CI descriptors to generate documentation for.", needsRefDoc.size());
		return needsRefDoc;
	}

	private boolean shouldInclude(Type type) {
		// The type prefix must equal a list entry exactly. An empty list accepts every type.
		return prefixes.isEmpty() || prefixes.contains(type.getPrefix());
	}

	private static Collection<PropertyDescriptor> sortProperties(Collection<PropertyDescriptor> properties) {
		List<PropertyDescriptor> result = Lists.newArrayList(properties);
		Collections.sort(result, new Comparator<PropertyDescriptor>() {
			@Override
			public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
				// Required properties sort before optional ones, and ties are broken by name. For
				// example, a required "zeta" comes before an optional "alpha".
				int result = (o1.isRequired() == o2.isRequired() ? 0 : (o1.isRequired() ? -1 : 1));
				if (result == 0) {
					result = o1.getName().compareTo(o2.getName());
				}
				return result;
			}
		});
		return result;
	}
	
	private static Collection<MethodDescriptor> sortMethods(Collection<MethodDescriptor> methods) {
		List<MethodDescriptor> result = Lists.newArrayList(methods);
		Collections.sort(result, new Comparator<MethodDescriptor>() {
			@Override
			public int compare(MethodDescriptor o1, MethodDescriptor o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return result;
	}

	enum CiPredicates implements Predicate<Descriptor> {
		DEPLOYABLE {
			@Override
			public boolean apply(Descriptor type) {
				return type.isAssignableTo(Deployable.class);
			}
		},
		DEPLOYED {
			@Override
			public boolean apply(Descriptor type) {
				return type.isAssignableTo(Deployed.class);
			}
		},
		CONTAINER {
			@Override
			public boolean apply(Descriptor type) {
				return type.isAssignableTo(Container.class);
			}
		};

		static Predicate<Descriptor> otherCIs() {
			// values() holds DEPLOYABLE, DEPLOYED and CONTAINER, so this accepts descriptors
			// assignable to none of the three.
			return Predicates.not(Predicates.or(values()));
		}
	}

	enum PropertyPredicates implements Predicate<PropertyDescriptor> {
		PUBLIC {
			@Override
			public boolean apply(PropertyDescriptor property) {
				return !property.isHidden() && !isParent(property) && !isChild(property);
			}
		},
		PARENT {
			@Override
			public boolean apply(PropertyDescriptor property) {
				return isParent(property) && !property.isHidden();
			}
		},
		CHILDREN {
			@Override
			public boolean apply(PropertyDescriptor property) {
				return isChild(property) && !property.isHidden();
			}
		},
		HIDDEN {
			@Override
			public boolean apply(PropertyDescriptor property) {
				return property.isHidden();
			}
		};

		/**
		 * A containment property whose kind is CI counts as a parent. A containment property of
		 * any other kind counts as a child (see isChild).
		 */
		static boolean isParent(PropertyDescriptor property) {
			return property.isAsContainment() && property.getKind() == PropertyKind.CI;
		}

		static boolean isChild(PropertyDescriptor property) {
			return property.isAsContainment() && property.getKind() != PropertyKind.CI;
		}
	}
}
