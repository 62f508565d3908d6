/*
 * Wires up the drilling parameter configuration feature at plugin start. It creates the registry,
 * exports this package and registers the registry as a plugin service, then builds the
 * intervention, regions, countries and tool joints type services and registers each under its
 * parameter type. Finally it mounts ParametersConfigResource at /drillingParamConfig, which
 * resolves every request's {type} through the same registry.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.interventions.InterventionTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.locations.countries.CountriesTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.locations.regions.RegionsTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.tool_joints.ToolJointsTypeConfigService;

public class Main {
    public static final String DRILLING_PARAM_CONFIG = "drilling-parameter-configurations";

    public void start(Live live) throws Exception {
        ParametersConfigService parametersConfigService = new ParametersConfigServiceImp();
        live.exportPackage("net.elsaza.liverig.plugin.wells.drilling.parameters_config");
        live.system().registerPluginService(ParametersConfigService.class, parametersConfigService);

        InterventionTypeConfigService interventionTypeConfigService = new InterventionTypeConfigService(live);
        RegionsTypeConfigService regionsTypeConfigService = new RegionsTypeConfigService(live);
        CountriesTypeConfigService countriesTypeConfigService = new CountriesTypeConfigService(live);
        ToolJointsTypeConfigService toolJointsTypeConfigService = new ToolJointsTypeConfigService(live);

        // Registration throws IllegalStateException if two of these services report the same
        // parameter type, which stops start at that point.
        parametersConfigService.register(live, interventionTypeConfigService);
        parametersConfigService.register(live, regionsTypeConfigService);
        parametersConfigService.register(live, countriesTypeConfigService);
        parametersConfigService.register(live, toolJointsTypeConfigService);

        ParametersConfigResource parametersConfigResource = new ParametersConfigResource(parametersConfigService);
        live.web().addService("/drillingParamConfig", parametersConfigResource);
    }
}
