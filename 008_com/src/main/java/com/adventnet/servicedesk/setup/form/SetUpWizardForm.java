/*
 * Struts ActionForm at the root of the setup form chain. It holds wizard button values, the module
 * name, a show-wizard flag and a first-login flag as plain Strings, stored and returned unchanged.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class SetUpWizardForm extends ActionForm
{
	private String previousButton;
	private String nextButton;
	private String exitButton;
	private String setUpModule;
	private String showWizard;
	private String isFirstLogin;
	
	public String getPreviousButton()
	{
		return previousButton;
	}
	
	public void setPreviousButton(String previousButton)
	{
		this.previousButton = previousButton;
	}
	
	public String getNextButton()
	{
		return nextButton;
	}
	
	public void setNextButton(String nextButton)
	{
		this.nextButton = nextButton;
	}

	public String getExitButton()
	{
		return exitButton;
	}
		
	public void setExitButton(String exitButton)
	{
		this.exitButton = exitButton;
	}
	
	public String getSetUpModule()
	{
		return this.setUpModule;
	}
	
	public void setSetUpModule(String setUpModule)
	{
		this.setUpModule = setUpModule;
	}
		
	public String getShowWizard()
	{
		return this.showWizard;
	}
	
	public void setShowWizard(String showWizard)
	{
		this.showWizard = showWizard;
	}
	
	public String getIsFirstLogin() {
		return isFirstLogin;
	}

	/**
	 * Bean introspection pairs this setter with a property named setIsFirstLogin, not
	 * isFirstLogin. Struts therefore fills isFirstLogin only from a request parameter named
	 * setIsFirstLogin.
	 */
	public void setSetIsFirstLogin(String isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

}
