/*
 * Turns the generator's calls into HTML, writing each element as it is built. Each start method
 * (start, startToc, startControlTask, startDocument) writes only an opening tag, and the matching
 * end method closes it, so callers must pair them. The writer keeps the set of documented types,
 * filled by setCis, and render uses it to choose a link or plain text. Table rows alternate
 * between "even" and "odd" classes according to the row index the caller passes.
 */
package com.torrotro.deployit.documentation;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.torrotro.deployit.documentation.html.Element;
import com.torrotro.deployit.documentation.html.HtmlWriter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CiReferenceHtmlWriter extends HtmlWriter {
	/**
	 * Stays empty until setCis runs, so before that render never produces links.
	 */
	private Set<Type> typesInDocument = new HashSet<Type>();

	public CiReferenceHtmlWriter(PrintWriter writer) {
		super(writer);
	}

	public void startCiReference() {
		div().cssClass("ci-reference").writeOpen();
	}

	public void endCiReference() {
		div().writeClose();
	}

	public void tocHeader() {
		h2("CI Reference").cssClass("ci-toc-category").write();
		h3("Configuration Item Overview").cssClass("ci-details-title").write();
	}

	public void startToc() {
		table().cssClass("ci-toc").writeOpen();
		// The header row already carries "odd", so the first entry (row 0) gets "even" and the
		// stripes alternate from there.
		rowHeader("CI", "Description").cssClass("odd ci-toc-header").write();
	}

	public void endToc() {
		table().writeClose();
	}

	public void tocEntry(Descriptor ci, String firstSentence, int row) {
		// The "#type" target matches the anchor that ciDetailTitle writes for the same type.
		Element type = link("#" + ci.getType(), ci.getType());
		if (ci.isVirtual()) {
			type = type.cssClass("virtual-type");
		}
		row(type, firstSentence).cssClass(row % 2 == 0 ? "even" : "odd").write();
	}

	public void detailsHeader() {
		h3("Configuration Item Details").cssClass("ci-details-title").write();
	}

	public void detailsSeparator() {
		hr().write();
	}

	public void ciDescription(String description) {
		p(description).cssClass("ci-description").write();
	}

	public void ciDetailTitle(Type type) {
		// The anchor is named by the type string, so every "#" + type link in the document jumps
		// to this section.
		anchor(type.toString()).write();
		h4(type).cssClass("ci-detail-title").write();
	}

	public void ciTypeInfo(Descriptor ci) {
		// A descriptor with no superclasses gets no relations table, so even a virtual type gets
		// no virtual marker row.
		if (ci.getSuperClasses().isEmpty()) {
			return;
		}
		Element table = table().cssClass("ci-relations-table");
		if(ci.isVirtual()) {
            table.add(tr(th("Virtual Type").attribute("colspan", "2")));
        }
		// The hierarchy row appears only when there are at least two superclasses.
		if (ci.getSuperClasses().size() > 1) {
			table.add(generateTypeRow(ci.getSuperClasses(), "Type&nbsp;Hierarchy", " >> "));
		}
		Set<Type> interfaces = new LinkedHashSet<Type>(ci.getInterfaces());
		// The LinkedHashSet keeps the order from getInterfaces. Removing ConfigurationItem means a
		// CI whose only interface is ConfigurationItem gets no Interfaces row.
		interfaces.remove(Type.valueOf(ConfigurationItem.class));
		if (!interfaces.isEmpty()) {
			table.add(generateTypeRow(interfaces, "Interfaces", ", "));
		}
		table.write();
	}

	private Element generateTypeRow(Collection<Type> types, String header, String separator) {
		Element row = rowHeader(header);
		Element cell = td();
		row.add(cell);
		int i = 0;
		for (Type type : types) {
			cell.add(render(type));
			i++;
			// Puts the separator between items but not after the last one. For example, three
			// types give "A >> B >> C".
			if (i < types.size()) {
				cell.add(separator);
			}
		}
		return row;
	}

	private String render(Type type) {
		// Only types in the current document are linked, so no link points at a missing anchor.
		if (typesInDocument.contains(type)) {
			return link("#" + type.toString(), type).toString();
		}
		return type.toString();
	}

	public void ciProperties(Collection<PropertyDescriptor> properties, String category) {
		if (properties.isEmpty()) {
			return;
		}

		Element table = table().cssClass("ci-table");

		// Each property adds an info row and a description row, and both use the same stripe class
		// so they read as one entry.
		table.add(rowHeader("", "", category).cssClass("odd ci-prop-header"));
		int row = 0;
		for (PropertyDescriptor property : properties) {
			String css = row % 2 == 0 ? "even" : "odd";
			table.add(getPropertyInfoRow(property).cssClass(css));
			table.add(getPropertyDescriptionRow(property).cssClass(css));
			row++;
		}

		table.write();
	}

	private Element getPropertyInfoRow(PropertyDescriptor descriptor) {
		Element row = tr();
		row.add(td(getInspectionIcon(descriptor)).cssClass("icon-cell"));
		row.add(td(getRequiredIcon(descriptor)).cssClass("icon-cell"));

		Element cell = div().cssClass("ci-property-info");
		row.add(td(cell).attribute("style", "width: 100%"));
		cell.add(span(descriptor.getName()).cssClass("ci-property-name"));
		cell.add(span(": "));
		Element kind = span(descriptor.getKind()).cssClass("ci-property-kind");
		cell.add(kind);
		if (descriptor.getKind() == PropertyKind.ENUM) {
			kind.add(" ", Arrays.toString(descriptor.getEnumValues().toArray()));
		}
		// The referenced type is shown inside escaped angle brackets, for example "CI<type>", and
		// is linked when that type is documented.
		if (descriptor.getKind() == PropertyKind.CI || descriptor.getKind() == PropertyKind.SET_OF_CI || descriptor.getKind() == PropertyKind.LIST_OF_CI) {
			kind.add("&lt;", render(descriptor.getReferencedType()), "&gt;");
		}
		if (descriptor.getDefaultValue() != null) {
			cell.add("&nbsp;=&nbsp;");
			cell.add(span(descriptor.getDefaultValue()).cssClass("ci-property-default"));
		}
		return row;
	}

	private Element getRequiredIcon(PropertyDescriptor descriptor) {
		Element icon = div("&nbsp;").cssClass("icon");
		if (descriptor.isRequired()) {
			icon.cssClass("icon required").attribute("title", "Required property");
		}
		return icon;
	}

	private Element getInspectionIcon(PropertyDescriptor descriptor) {
		Element icon = div("&nbsp;").cssClass("icon");
		if (descriptor.isInspectionProperty()) {
			// A property required for inspection gets its own icon in place of the plain
			// inspection icon.
			if (descriptor.isRequiredForInspection()) {
				icon.cssClass("icon inspection-required").attribute("title", "Inspection property (required)");
			} else {
				icon.cssClass("icon inspection").attribute("title", "Inspection property");
			}
		}
		return icon;
	}

	private Element getPropertyDescriptionRow(PropertyDescriptor descriptor) {
		return row("", "", div(descriptor.getDescription()).cssClass("ci-property-desc"));
	}

	public void startControlTask(String category) {
		table().cssClass("ci-properties").writeOpen();
		rowHeader("Control task", "Parameter CI", "Attributes", "Description").cssClass("odd ci-prop-header").write();		
	}

	public void endControlTask() {
		table().writeClose();
	}

	
	public void controlTaskMethod(MethodDescriptor method, int row) {
		Type type = method.getParameterObjectType();
		
		// Unlike render, this links the parameter type without checking typesInDocument. A method
		// without a parameter object type gets an empty cell.
		row(span(method.getName()).cssClass("ci-property-name"),
				type == null ? "" : link("#" + type.toString(), type.toString()),
				p(listAttributes(method)),
				p(method.getDescription()).cssClass("ci-property-desc")
		).cssClass(row % 2 == 0 ? "even" : "odd").write();
	}

	private String listAttributes(MethodDescriptor method) {
		// Each attribute becomes "key = value", and the pairs are joined with ", " in the map's
		// iteration order.
		Joiner joiner = Joiner.on(", ").skipNulls();
		return joiner.join(Iterables.transform(method.getAttributes().entrySet(), new Function<Map.Entry<String,String>, Object>(){

			@Override
			public Object apply(Map.Entry<String, String> input) {
				return input.getKey() + " = " + input.getValue();
			}
		}));
	}

	public void categoryHeader(String category) {
		h4(category).cssClass("ci-toc-category").write();
	}
	
	public void setCis(List<Descriptor> cis) {
		// Replaces any earlier set. Only the given CIs' types count as documented afterwards.
		typesInDocument = Sets.newLinkedHashSet();
		for (Descriptor ci : cis) {
			typesInDocument.add(ci.getType());
		}
	}

	public void startDocument() {
		// html and body stay open until endDocument closes them in reverse order.
		html().writeOpen();
		head(title("CI Reference"), 
			linkCss("deployit.css"), 
			linkCss("ci-reference-api.css")
		).write();
		body().writeOpen();
	}

	public void endDocument() {
		body().writeClose();
		html().writeClose();
		
	}


}
