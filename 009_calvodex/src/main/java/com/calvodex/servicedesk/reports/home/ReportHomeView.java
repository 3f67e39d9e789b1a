package com.calvodex.servicedesk.reports.home;

/** One report as the reports' home page lists it in its folder, with what the user may do with it. */
public class ReportHomeView {
    public Long report_id;
    public Integer report_type_id;
    public String report_name;
    public String report_desc;
    public String report_folder;
    public Boolean report_priviledge;
    public boolean isAPISupported;
    public String owner;
    public boolean canEdit;
    public boolean candelete;
    public boolean canView;
}
