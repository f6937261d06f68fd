/*
 * Handles /onlinetime for players. With no argument it messages the sender's current-session and
 * total hours. With one name it opens a read-only nine-slot panel about another tracked player.
 * The constructor binds this class as the command's executor, and every lookup goes through
 * OnlineTimeAPI. A name counts as known only when its UUID is in the "Players" list that
 * JoinListener fills. The panel title prefix is the same string InventoryClickListener matches to
 * cancel clicks.
 */
package de.calnotix.onlinetime.command;

import de.calnotix.onlinetime.main.OnlineTime;
import de.calnotix.onlinetime.main.OnlineTimeAPI;
import de.calnotix.onlinetime.utils.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

public class OnlineTimeCommand implements CommandExecutor
{
    private final OnlineTime plugin;

    public OnlineTimeCommand(@NotNull OnlineTime plugin)
    {
        this.plugin = plugin;
        // getCommand returns null when the command is not declared in the plugin description, so
        // requireNonNull fails at construction rather than at first use.
        Objects.requireNonNull(plugin.getCommand("onlinetime")).setExecutor(this);
    }

    @Deprecated
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args)
    {
        // Config texts use & as the colour marker, and swapping it for § lets the client render
        // the colours. A missing Prefix or NoPerms key throws here on every call.
        String prefix = Objects.requireNonNull(plugin.getConfig().getString("Prefix")).replace("&", "§");
        String noPerms = prefix + Objects.requireNonNull(plugin.getConfig().getString("NoPerms")).replace("&", "§");
        final Message msg = new Message();
        if (sender instanceof Player)
        {
            Player player = (Player) sender;
            if (args.length == 0)
            {
                if (player.hasPermission("command.onlinetime"))
                {
                    OnlineTimeAPI api = new OnlineTimeAPI(plugin);
                    long onlinetime = api.getOnlineTime(player);
                    // Times are in milliseconds, and 1000 * 60 * 60 is 3,600,000, one hour. A
                    // session under that is reported as "0" hours.
                    if (onlinetime < 1000 * 60 * 60)
                    {
                        player.sendMessage(msg.getMessage(true, "Command.OnlineTime").replace("$$onlineTime", "0").replace("$$finalOnlineTime", String.valueOf(api.getTotalOnlineTime(player) / (1000 * 60 * 60))));
                    } else
                    {
                        // Integer division truncates, so a session of 5,400,000 ms (90 minutes)
                        // shows as 1 hour. The total is truncated the same way.
                        player.sendMessage(msg.getMessage(true, "Command.OnlineTime").replace("$$onlineTime", String.valueOf(api.getOnlineTime(player) / (1000 * 60 * 60))).replace("$$finalOnlineTime", String.valueOf(api.getTotalOnlineTime(player) / (1000 * 60 * 60))));
                    }
                } else
                {
                    player.sendMessage(noPerms);
                }
            } else if (args.length == 1)
            {
                if (player.hasPermission("command.onlinetime.other"))
                {
                    // getOfflinePlayer by name yields a profile even for names never seen, so
                    // whether the player exists is decided by the Players list check below.
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[0]);
                    // This is null when the named player is not online, and that null picks the
                    // head, the time source and the status pane below.
                    Player target = Bukkit.getPlayer(args[0]);
                    UUID id = offlinePlayer.getUniqueId();
                    List<String> players = plugin.getYOnlineTime().getStringList("Players");
                    if (players.contains(id.toString()))
                    {
                        OnlineTimeAPI api = new OnlineTimeAPI(plugin);
                        // The title must keep starting with §7[§bOnlineTime§7], because
                        // InventoryClickListener cancels clicks only in views whose title has that
                        // prefix.
                        Inventory inventory = Bukkit.createInventory(null, 9, "§7[§bOnlineTime§7] §c" + args[0]);
                        ItemStack head = new ItemStack(Material.PLAYER_HEAD, 1, (short) 3);
                        SkullMeta headMeta = (SkullMeta) head.getItemMeta();
                        assert headMeta != null;
                        // When the owner can't be set or the player is offline, a creeper head
                        // named after the typed argument takes the place of the player head.
                        if (!headMeta.setOwningPlayer(target) || target == null)
                        {
                            head = new ItemStack(Material.CREEPER_HEAD, 1);
                            ItemMeta offlineHeadMeta = head.getItemMeta();
                            assert offlineHeadMeta != null;
                            offlineHeadMeta.setDisplayName("§c" + args[0]);
                            head.setItemMeta(offlineHeadMeta);
                            inventory.setItem(4, head);
                        } else
                        {
                            headMeta.setDisplayName("§c" + target.getName());
                            head.setItemMeta(headMeta);
                            inventory.setItem(4, head);
                        }
                        ItemStack time = new ItemStack(Material.PAPER, 1);
                        ItemMeta timeMeta = time.getItemMeta();
                        assert timeMeta != null;
                        ArrayList<String> timeLore = new ArrayList<>();
                        long playedTime;
                        if (target != null)
                        {
                            playedTime = api.getTotalOnlineTime(target);
                        } else
                        {
                            playedTime = api.getTotalOnlineTime(offlinePlayer);
                        }
                        // Below one hour the total is shown in minutes, otherwise in whole hours.
                        // For example, 2,700,000 ms shows 45 minutes and 7,500,000 ms shows 2
                        // hours.
                        if (playedTime < 1000 * 60 * 60)
                        {
                            timeMeta.setDisplayName("§a" + (playedTime / (1000 * 60)) + "§aminutes");
                            timeLore.add("§c" + args[0] + " §bhas a total playing time");
                            timeLore.add("§bof " + (playedTime / (1000 * 60)) + "minutes");
                        } else
                        {
                            timeMeta.setDisplayName("§a" + (playedTime / (1000 * 60 * 60)) + "§ahours");
                            timeLore.add("§c" + args[0] + " §bhas a total playing time");
                            timeLore.add("§bof " + (playedTime / (1000 * 60 * 60)) + "hours");
                        }
                        timeMeta.setLore(timeLore);
                        time.setItemMeta(timeMeta);
                        // Slot 2 holds a status pane. It is green with the current session length
                        // for an online player, and red with the stored last date and logout time
                        // otherwise.
                        if (target != null)
                        {
                            ItemStack statusStack = new ItemStack(Material.GREEN_STAINED_GLASS_PANE, 1);
                            ItemMeta statusMeta = statusStack.getItemMeta();
                            assert statusMeta != null;
                            statusMeta.setDisplayName("§aOnline");
                            ArrayList<String> lore = new ArrayList<>();
                            long onlineTime = api.getOnlineTime(target);
                            // This uses the same unit rule as the total: 1,800,000 ms reads
                            // "30minutes" and 3,600,000 ms reads "1hours".
                            if (onlineTime < 1000 * 60 * 60)
                            {
                                lore.add("§bOnline since " + onlineTime / (1000 * 60) + "minutes");
                            } else
                            {
                                lore.add("§bOnline since " + onlineTime / (1000 * 60 * 60) + "hours");
                            }
                            statusMeta.setLore(lore);
                            statusStack.setItemMeta(statusMeta);
                            inventory.setItem(2, statusStack);
                        } else
                        {
                            ItemStack statusStack = new ItemStack(Material.RED_STAINED_GLASS_PANE, 1);
                            ItemMeta statusMeta = statusStack.getItemMeta();
                            assert statusMeta != null;
                            statusMeta.setDisplayName("§cOffline");
                            ArrayList<String> lore = new ArrayList<>();
                            lore.add("§bLast seen on §c" + api.getLastOnlineDate(offlinePlayer));
                            lore.add("§bat §c" + api.getLastLogoutTime(offlinePlayer));
                            statusMeta.setLore(lore);
                            statusStack.setItemMeta(statusMeta);
                            inventory.setItem(2, statusStack);
                        }
                        // Slots 2, 4 and 6 of the single nine-slot row hold the status, the head
                        // and the total time.
                        inventory.setItem(6, time);
                        player.openInventory(inventory);
                    } else
                    {
                        player.sendMessage(msg.getMessage(true, "Command.PlayerNotFound"));
                    }
                } else
                {
                    player.sendMessage(noPerms);
                }
            } else
            {
                // Two or more arguments get the usage message.
                player.sendMessage(msg.getMessage(true, "Command.Usage"));
            }
        } else
        {
            // Non-player senders are refused, because both branches need a Player to query and to
            // message or open an inventory for.
            sender.sendMessage(msg.getMessage(false, "Command.OnlyPlayers"));
        }
        // Returning true in every case keeps Bukkit from echoing the command's usage text, since
        // errors are already reported through the messages above.
        return true;
    }
}
