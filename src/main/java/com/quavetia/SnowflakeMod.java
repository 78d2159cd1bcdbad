package com.quavetia;

import com.quavetia.command.CommandSnowflake;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

@Mod(modid = SnowflakeMod.MODID, name = "Snowflake Generator", version = "1.0")
public class SnowflakeMod {
    public static final String MODID = "snowflake";

    private static boolean handlerRegistered;

    @Mod.EventHandler
    public void serverStart(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandSnowflake());
        // Registered on the first server start only, as the bus outlives the server. The
        // handler's queues are static, so this instance drains tasks queued by every
        // CommandSnowflake.
        if (!handlerRegistered) {
            MinecraftForge.EVENT_BUS.register(new CommandSnowflake.SnowflakeHandler());
            handlerRegistered = true;
        }
    }
}
