/*
 * Collects one subreport's settings from the relation at a given index of a parent ConfigEntry.
 * The definition type (17, 18 or 19) chooses which ConfigFile lookup resolves the relation's
 * definition. The constructor copies that definition's templates and builds the attribute and
 * sort-order lists. The getters return those values, and two of them flatten the lists into
 * pipe-separated strings.
 */
package com.torlavex.cs.config;

import java.util.ArrayList;

/**
 * SubReportEntry contains information about a subreport.
 */
public class SubReportEntry
{
	private String relation;
	private String relationDefinition;
	private int definitionType;

	private String name;
	private String mainTemplate;
	private String headerTemplate;
	private String attributeTemplate;
	private String imageTemplate;
	private String groupTemplate;
	private String autoAttributeTemplate;
	private String footerTemplate;
	private String groupBy;
	private String customWslet;
	private String xmlContent;
	private String spanAttributeTemplate;
	private String labelTemplate;
	private String autoLabelTemplate;
	private ArrayList<ReportingAttr> attributes;
	private ArrayList<ReportSortOrder> sortOrder;

	public SubReportEntry(ConfigEntry parentEntry, ConfigFile configFile,
		int index, int definitionType)
	{
		// Relation name and definition are stored before the lookup, so they stay available even
		// when no definition is found.
		this.relation = parentEntry.GetRelationName( index );
		this.relationDefinition = parentEntry.GetRelationDef( index );

		
		ConfigEntry definition = null;
		// Any type other than 17, 18 or 19 leaves the definition null, and the constructor returns
		// early.
		switch( definitionType )
		{
			case 17: // crs
				definition = configFile.GetProblemEntry( this.relationDefinition );
				break;
			case 18: // tasks
				definition = configFile.GetTaskEntry( this.relationDefinition );
				break;
			case 19: // objects
				definition = configFile.GetObjectEntry( this.relationDefinition );
				break;
		}

		// nothing to do if we didn't find the definition
		if( definition == null )
			return;

		// Set only after a definition is found. When the lookup fails, the type stays 0, and the
		// templates and both lists stay null.
		this.definitionType = definitionType;

		this.name = definition.GetName();
		this.mainTemplate = definition.GetMainTemplate();
		this.headerTemplate = definition.GetHdrTemplate();
		this.attributeTemplate = definition.GetAttrTemplate();
		this.imageTemplate = definition.GetImgTemplate();
		this.groupTemplate = definition.GetGroupTemplate();
		this.autoAttributeTemplate = definition.GetAutoAttrTemplate();
		this.footerTemplate = definition.GetFtrTemplate();
		this.groupBy = definition.GetGroupBy();
		this.customWslet = definition.GetCustomWslet();
		this.xmlContent = definition.GetXmlContent();
		this.spanAttributeTemplate = definition.GetSpanAttrTemplate();
		this.labelTemplate = definition.GetLabelTemplate();
		this.autoLabelTemplate = definition.GetAutoLabelTemplate();

		// attributes
		this.buildAttributes( definition );

		// sort order
		this.buildSortOrder( definition );
	
	}

	private void buildAttributes( ConfigEntry definition )
	{
		this.attributes = new ArrayList<ReportingAttr>();
		
		int size = definition.SizeAttrs();
		for( int index = 0; index < size; index++ )
		{
			// Attributes keep the definition's index order, which getAttributesAsString
			// reproduces.
			this.attributes.add( new ReportingAttr( definition.GetAttrbyIndex( index ) ) );
		}
	}

	private void buildSortOrder( ConfigEntry definition )
	{
		this.sortOrder  = new ArrayList<ReportSortOrder>();

		int size = definition.SizeSortOrder();
		for( int index = 0; index < size; index++ )
		{
			// Name, type and direction are read from three parallel index-based lists and combined
			// into one ReportSortOrder per index. SizeSortOrder bounds all three lists.
			this.sortOrder.add(new ReportSortOrder(definition.GetSortOrderbyIndex(index), 
					definition.GetSortTypebyIndex(index), definition.GetSortDirbyIndex(index)));
		}
	}
	/**
	 * @return the attributes
	 */
	public ArrayList<ReportingAttr> getAttributes()
	{
		return this.attributes;
	}
	/**
	 * @return the attribute string
	 */
	public String getAttributesAsString ()
	{
		// For example, attribute a with sort position 1 and span 2, followed by b with 0 and 1,
		// yields a:1:2|b:0:1. The separator goes before every item except the first, and an empty
		// list yields an empty string.
		StringBuilder sb = new StringBuilder();
		for (ReportingAttr attr : this.attributes)
		{
			if (sb.length() > 0)
			{
				sb.append("|");
			}
			sb.append(attr.getName());
			sb.append(":");
			sb.append(attr.getSortPosition());
			sb.append(":");
			sb.append(attr.getColumnSpan());
		}
		return sb.toString();
	}
	/**
	 * @return the attributeTemplate
	 */
	public String getAttributeTemplate()
	{
		return this.attributeTemplate;
	}
	/**
	 * @return the autoAttributeTemplate
	 */
	public String getAutoAttributeTemplate()
	{
		return this.autoAttributeTemplate;
	}
	/**
	 * @return the autoLabelTemplate
	 */
	public String getAutoLabelTemplate()
	{
		return this.autoLabelTemplate;
	}
	/**
	 * @return the customWslet
	 */
	public String getCustomWslet()
	{
		return this.customWslet;
	}
	/**
	 * @return the definitionType
	 */
	public int getDefinitionType()
	{
		return this.definitionType;
	}
	/**
	 * @return the definitionType as a String for the config file
	 */
	public String getDefinitionTypeAsString()
	{
		// Uses the same codes as the constructor's switch. For example, 18 maps back to tasks,
		// while 0, left after a failed lookup, falls through to the unknown text.
		switch( this.definitionType )
		{
			case 17:
				return "crs";
			case 18:
				return "tasks";
			case 19:
				return "objects";
		}
		
		return "Unknown report type";
	}
	/**
	 * @return the footerTemplate
	 */
	public String getFooterTemplate()
	{
		return this.footerTemplate;
	}
	/**
	 * @return the groupBy
	 */
	public String getGroupBy()
	{
		return this.groupBy;
	}
	/**
	 * @return the groupTemplate
	 */
	public String getGroupTemplate()
	{
		return this.groupTemplate;
	}
	/**
	 * @return the headerTemplate
	 */
	public String getHeaderTemplate()
	{
		return this.headerTemplate;
	}
	/**
	 * @return the imageTemplate
	 */
	public String getImageTemplate()
	{
		return this.imageTemplate;
	}
	/**
	 * @return the labelTemplate
	 */
	public String getLabelTemplate()
	{
		return this.labelTemplate;
	}
	/**
	 * @return the mainTemplate
	 */
	public String getMainTemplate()
	{
		return this.mainTemplate;
	}
	/**
	 * @return the name
	 */
	public String getName()
	{
		return this.name;
	}
	/**
	 * @return the relation
	 */
	public String getRelation()
	{
		return this.relation;
	}
	/**
	 * @return the relationDefinition
	 */
	public String getRelationDefinition()
	{
		return this.relationDefinition;
	}
	/**
	 * @return the sortOrder
	 */
	public ArrayList<ReportSortOrder> getSortOrder()
	{
		return this.sortOrder ;
	}
	/**
	 * @return the sort order as a formatted string <field>:<type>:<sort direction>|<field>:<type>:<sort direction>...
	 */
	public String getSortOrderAsString()
	{
		// For example, a first entry status:string:asc followed by a second date:time:desc joins
		// as status:string:asc|date:time:desc, and with no entries the result is an empty string.
		StringBuilder sb = new StringBuilder();
		for( ReportSortOrder order : this.sortOrder)
		{
			if (sb.length() > 0)
			{
				sb.append("|");
			}
			sb.append(order.getName());
			sb.append(":");
			sb.append(order.getType());
			sb.append(":");
			sb.append(order.getDirection());
		}
		return sb.toString();
	}
	/**
	 * @return the spanAttributeTemplate
	 */
	public String getSpanAttributeTemplate()
	{
		return this.spanAttributeTemplate;
	}
	/**
	 * @return the xmlContent
	 */
	public String getXmlContent()
	{
		return this.xmlContent;
	}
}
