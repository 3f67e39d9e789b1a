package com.calvodex.mdh;

/**
 * The MSP edition's help desk settings, which no file of the tree held: the core MDHSettings (whether help desks keep
 * their data apart) as the edition has them. The edition comes with the MSP licence, which this program does not have
 * (as the edition's AccountUtil), so there is no instance to hand out.
 */
public abstract class MSPMDHSettings extends MDHSettings {

    public static MSPMDHSettings getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
