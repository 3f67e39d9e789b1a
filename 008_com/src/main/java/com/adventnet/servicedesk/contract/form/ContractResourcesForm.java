/*
 * A Struts ActionForm that holds the request values of the contract resources screen. These
 * include a search string, the selected checkboxes, the product filters and the target contract
 * ID. Every property is a direct field-to-accessor pair with no conversion or checks.
 */
package com.adventnet.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * Not final, unlike the other contract forms, so a subclass could add properties.
 */
public class ContractResourcesForm  extends ActionForm
{
	private String searchString;
	private String search;
	/**
	 * Starts as null like the other fields. A caller holding the array passed to setCheckbox
	 * shares it with this form.
	 */
	private String checkbox [] = null;
	private String addResources;
	
	/**
	 * The count is kept as a string. Nothing here parses it or checks that it is a non-negative
	 * number.
	 */
	private String itemsCount;
	private String viewResources;
	
	private String productType;
	private String products;
	/**
	 * resourceIDs is one string, and checkbox holds separate selections. Nothing in this class
	 * relates the two.
	 */
	private String resourceIDs;
	private String contractID;
	private String mode;


	public void setSearchString(String searchString) 
	{
		this.searchString = searchString;
	}
	public String getSearchString() 
	{
		return searchString;
	}


	public void setSearch(String search) 
	{
		this.search = search;
	}
	public String getSearch() 
	{
		return search;
	}
	
	public String[] getCheckbox()
	{
		return checkbox;
	}
	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}
	    
	public String getAddResources()
	{
	    return addResources;
	}
	
	public void setAddResources(String addResources )
	{
	    this.addResources = addResources;
	}
	

	public String getItemsCount() 
	{
		return itemsCount;
	}
	public void setItemsCount(String itemsCount)
	{
		this.itemsCount = itemsCount;
	}
	
	public String getViewResources()
	{
		return viewResources;
	}
	public void setViewResources(String viewResources)
	{
		this.viewResources = viewResources;
	}
	public void setProductType(String productTypeArg)
	{
		productType = productTypeArg;
	    }
	public String getProductType()
	{
		return productType;
	    }
	public void setProducts(String productsArg)
	{
		products = productsArg;
	    }
	public String getProducts()
	{
		return products;
	    }
	public void setResourceIDs(String resourceIDsArg)
	{
		resourceIDs = resourceIDsArg;
	    }
	public String getResourceIDs()
	{
		return resourceIDs;
	    }
	public void setContractID(String contractIDArg)
	{
		contractID = contractIDArg;
	    }
	public String getContractID()
	{
		return contractID;
	    }
	public void setMode(String modeArg)
	{
		mode = modeArg;
	    }
	public String getMode()
	{
		return mode;
	    }
}
