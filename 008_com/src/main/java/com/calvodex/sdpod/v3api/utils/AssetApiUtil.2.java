package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

public class AssetApiUtil {

    // Builds the monthly depreciation rows of the resource, merges them into resourceDO and returns the
    // current book value; returns 0.0 when no schedule can be computed.
    public static Double depreciationCalculation(Object rId, TreeMap tm, DataObject resourceDO) throws Exception {

        String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId");
        String tempDepreciationType = (String)tm.get("DepreciationType");
        String tempSalvageValue = (String)tm.get("SalvageValue");
        String tempDeclinePercent = (String)tm.get("DeclinePercent");
        String tempDepreciationPercent = (String)tm.get("DepreciationPercent");
        String tempUsefulLife = (String)tm.get("UsefulLife");

        double declinePercent = 0.0;
        double cost = 0.0;
        double depreciatedCost = 0.0;
        double depreciationValue = 0.0;
        double salvageValue = 0.0;
        double usefulLife = 0.0;
        double diffMonth = 0.0;
        double remainingLife =0.0;
        int day = 0;
        int month = 0;
        int year = 0;
        int currentMonth = 0;
        double totalDepreciation = 0.0;
        double depreciationPercent =0.0;
        double depreciatedPercent = 0.0;
        double purchaseCost = 0.0;
        Double resCost = 0.0;

        if (tempSalvageValue != null && !tempSalvageValue.equals("")) {
            salvageValue = Double.parseDouble(tempSalvageValue);
        }
        if (tempDeclinePercent != null && !tempDeclinePercent.equals("")) {
            declinePercent = Double.parseDouble(tempDeclinePercent);
        }
        if (tempDepreciationPercent != null && !tempDepreciationPercent.equals("")) {
            depreciationPercent = Double.parseDouble(tempDepreciationPercent);
        }
        if (tempUsefulLife != null && !tempUsefulLife.equals("")) {
            usefulLife = Double.parseDouble(tempUsefulLife);
        }
        if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("")) {
            if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
                Row resourceRow = resourceDO.getFirstRow("Resources");
                Long acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
                if (acquisitionDate != null && acquisitionDate > 0) {
                    Calendar calendar = Calendar.getInstance(Locale.US);
                    calendar.setTimeInMillis(acquisitionDate);
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    if (day <= 15) {
                        currentMonth = month;// if the day is on or before the 15th then the current month will be considered.
                    } else {
                        if (month == 11) { // if the day is after the 15th then the next month will be considered.
                            currentMonth = 0;
                            year++;
                        } else {
                            currentMonth = month + 1;
                        }
                    }
                }
                if (resourceDO.containsTable("ResourceCost")) {
                    Row costRow = resourceDO.getFirstRow("ResourceCost");
                    resCost = (Double)costRow.get("COST");
                    if (resCost != null && resCost > 0) {
                        cost = (Double)costRow.get("COST");
                        purchaseCost = (Double)costRow.get("COST");
                    }
                }
                DataObject addCalDo = null;
                DataObject calDo = DataAccessUtil.getInstance().constructDataObject();
                if (acquisitionDate != null && acquisitionDate != 0 && resCost != null && resCost > 0 && salvageValue <= cost) {
                    // fails with NumberFormatException when the type id is not numeric
                    Long depTypeId = new Long(tempDepreciationTypeId);
                    if (tempDepreciationType.trim().equals("Straight Line")) {
                        if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            remainingLife = usefulLife;
                            for (int i = 0; i < usefulLife; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = ((cost) - (salvageValue)) / usefulLife;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                depreciatedCost = (cost) - (totalDepreciation);
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        } else {
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            diffMonth = 1200 / depreciationPercent;
                            remainingLife = Math.ceil(diffMonth);
                            depreciationValue = ((cost) - (salvageValue)) * ((depreciationPercent / 100)) / 12;
                            for (int i = 0; i < diffMonth; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                depreciatedCost = (cost) - (totalDepreciation);
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        }

                    } else if (tempDepreciationType.trim().equals("Double Declining Balance")) {
                        double totalDepOfYear = 0.0;
                        double lifeYear = usefulLife / 12;
                        double straightLineDepRate = (1 / lifeYear) * 100;
                        double decPerYear = straightLineDepRate * 2;

                        Boolean flag = false;
                        double lastBookValue = cost;
                        double lastTotalDepreciation = 0.0;
                        remainingLife = usefulLife;
                        for (int i = 0; i < usefulLife; i++) {
                            Row calRow = new Row("ResourceDepreciationValue");
                            calRow.set("RESOURCEID", rId);
                            calRow.set("MONTH", new Integer(currentMonth));
                            calRow.set("YEAR", new Integer(year));
                            depreciationValue = (cost) * ((decPerYear / 100)) / 12;
                            calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                            totalDepreciation = totalDepreciation + depreciationValue;
                            calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                            totalDepOfYear = totalDepOfYear + depreciationValue;
                            depreciatedCost = (cost) - (totalDepOfYear);
                            if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                flag = true;
                                break;
                            } else {
                                if (currentMonth == 11) {
                                    year++;
                                    currentMonth = -1;
                                    cost = depreciatedCost;
                                    totalDepOfYear = 0.0;
                                }
                                lastBookValue = depreciatedCost;
                                lastTotalDepreciation = totalDepreciation;
                                calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                remainingLife--;
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                                currentMonth = currentMonth + 1;
                            }
                        }
                        if (flag) {
                            remainingLife--;
                            depreciationValue = (lastBookValue) - (salvageValue);
                            totalDepreciation = lastTotalDepreciation + depreciationValue;
                            depreciatedPercent = totalDepreciation / purchaseCost * 100;
                            if (depreciationValue > 0) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                calRow.set("BOOKVALUE", new Double(salvageValue));
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                            }
                        }
                    } else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")) {

                        Boolean flag = false;
                        Boolean nextYear = false;
                        double lastBookValue = cost;
                        double lastTotalDepreciation = 0.0;
                        double n = usefulLife;
                        double m = (n + 1) * n / 2;
                        int acquiMonth = currentMonth;
                        usefulLife = usefulLife * 12;
                        remainingLife = usefulLife;
                        for (int i = 0; i < usefulLife; i++) {
                            Row calRow = new Row("ResourceDepreciationValue");
                            calRow.set("RESOURCEID", rId);
                            calRow.set("MONTH", new Integer(currentMonth));
                            calRow.set("YEAR", new Integer(year));
                            if (!nextYear) {
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (n * (12 - acquiMonth)) / (12 - acquiMonth);
                            } else if (n != 0) {
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (12 * n + acquiMonth) / 12;
                            } else {
                                depreciationValue = (((cost) - (salvageValue)) / (12 * m)) * (12 * n + acquiMonth) / acquiMonth;
                            }
                            calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                            totalDepreciation = totalDepreciation + depreciationValue;
                            calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                            depreciatedCost = (cost) - (totalDepreciation);
                            if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                flag = true;
                                break;
                            } else {
                                if (currentMonth == 11) {
                                    year++;
                                    currentMonth = -1;
                                    n = n - 1;
                                    nextYear = true;
                                }
                                lastBookValue = depreciatedCost;
                                lastTotalDepreciation = totalDepreciation;
                                calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                remainingLife--;
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                currentMonth = currentMonth + 1;
                                calDo.addRow(calRow);
                            }
                        }
                        if (flag) {
                            remainingLife--;
                            depreciationValue = (lastBookValue) - (salvageValue);
                            totalDepreciation = lastTotalDepreciation + depreciationValue;
                            depreciatedPercent = totalDepreciation / purchaseCost * 100;
                            if (depreciationValue > 0) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                calRow.set("BOOKVALUE", new Double(salvageValue));
                                calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                calDo.addRow(calRow);
                            }
                        }
                    } else if (tempDepreciationType.trim().equals("Declining Balance")) {

                        if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")) {
                            double totalDepOfYear = 0.0;
                            double lifeYear = usefulLife / 12;
                            double decPerYear = (1 / lifeYear) * 100;
                            Boolean flag = false;
                            double lastBookValue = cost;
                            double lastTotalDepreciation = 0.0;
                            remainingLife = (new Double(usefulLife)).intValue();
                            for (int i = 0; i < usefulLife; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = (cost) * ((decPerYear / 100)) / 12;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));

                                totalDepOfYear = totalDepOfYear + depreciationValue;
                                depreciatedCost = (cost) - (totalDepOfYear);
                                if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                        cost = depreciatedCost;
                                        totalDepOfYear = 0.0;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        } else {
                            double totalDepOfYear = 0.0;
                            double decPerYear = declinePercent / 100;
                            Boolean flag = false;
                            double lastBookValue = 0.0;
                            double lastTotalDepreciation = 0.0;
                            diffMonth = 1200 / declinePercent;
                            remainingLife = Math.ceil(diffMonth);
                            for (int i = 0; i < diffMonth; i++) {
                                Row calRow = new Row("ResourceDepreciationValue");
                                calRow.set("RESOURCEID", rId);
                                calRow.set("MONTH", new Integer(currentMonth));
                                calRow.set("YEAR", new Integer(year));
                                depreciationValue = ((cost) * (decPerYear)) / 12;
                                calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                totalDepreciation = totalDepreciation + depreciationValue;
                                calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));

                                totalDepOfYear = totalDepOfYear + depreciationValue;
                                depreciatedCost = (cost) - (totalDepOfYear);
                                if (Math.ceil(depreciatedCost) <= salvageValue) {
                                    flag = true;
                                    break;
                                } else {
                                    if (currentMonth == 11) {
                                        year++;
                                        currentMonth = -1;
                                        cost = depreciatedCost;
                                        totalDepOfYear = 0.0;
                                    }
                                    lastBookValue = depreciatedCost;
                                    lastTotalDepreciation = totalDepreciation;
                                    calRow.set("BOOKVALUE", new Double(depreciatedCost));
                                    remainingLife--;
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    currentMonth = currentMonth + 1;
                                    calDo.addRow(calRow);
                                }
                            }
                            if (flag) {
                                remainingLife--;
                                depreciationValue = (lastBookValue) - (salvageValue);
                                totalDepreciation = lastTotalDepreciation + depreciationValue;
                                depreciatedPercent = totalDepreciation / purchaseCost * 100;
                                if (depreciationValue > 0) {
                                    Row calRow = new Row("ResourceDepreciationValue");
                                    calRow.set("RESOURCEID", rId);
                                    calRow.set("MONTH", new Integer(currentMonth));
                                    calRow.set("YEAR", new Integer(year));
                                    calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
                                    calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
                                    calRow.set("BOOKVALUE", new Double(salvageValue));
                                    calRow.set("REMAININGLIFE", new Integer((new Double(remainingLife)).intValue()));
                                    calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
                                    calDo.addRow(calRow);
                                }
                            }
                        }
                    }
                    resourceDO.merge(calDo);
                    return getCurentBookValueOfAsset(calDo);
                }
            }
        }
        return 0.0;
    }
}
