/*
 * Defines one record type per player action, each of which turns itself into a single
 * comma-separated line through csv(). Every line starts with the shared version and time, then a
 * short action code, then that action's fields in a fixed order, for example HarvestCell with
 * version 3, time 1000, x 4, z 7, item 12 gives "3,1000,h,4,7,12". Callers fill the public fields
 * before calling csv(). Values are inserted as-is with no quoting, so the field count depends on
 * strings containing no commas.
 */
package com.belratix.dolphin.model;

public abstract class ChangeEvent
{
	public abstract String csv();
	
	/**
	 * Written first in every line, followed by time.
	 */
	public int version;
	public int time;
	
	public static class HarvestCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,h,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class SellCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,s,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class UpdateCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		public int newItemId;
		
		public String csv()
		{
			return String.format("%d,%d,u,%d,%d,%d,%d", version, time, x, z, itemId, newItemId);
		}
	}
	
	public static class MoveCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		public int newItemId;
		
		public int newX, newZ;

		
		public String csv()
		{
			// The field order here differs from the declaration order: the new position comes
			// before newItemId.
			return String.format("%d,%d,m,%d,%d,%d,%d,%d,%d", version, time, x, z, itemId, newX, newZ, newItemId);
		}
	}
	
	public static class WaterCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		public String profileId;
		
		public String csv()
		{
			// profileId is formatted with %s, so a null prints as the text "null".
			return String.format("%d,%d,w,%d,%d,%d,%s", version, time, x, z, itemId, profileId);
		}
	}
	
	public static class FertilizeCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,f,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class AddCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,a,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class PrepareContractCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,pfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class StartContractCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		public int secondaryItemId;
		
		public String csv()
		{
			return String.format("%d,%d,sfc,%d,%d,%d,%d", version, time, x, z, itemId, secondaryItemId);
		}
	}
	
	public static class CancelContractCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,cfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class HarvestContractCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,hfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class ClearContractCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,clearfc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class ReplaceWallz extends ChangeEvent
	{
		public int z;
		public int itemId;
		
		public String csv()
		{
			// The wall replacements share the code "rw" and are told apart by the literal axis
			// letter that follows.
			return String.format("%d,%d,rw,z,%d,%d", version, time, z, itemId);
		}
	}
	
	public static class SellWallDecoration extends ChangeEvent
	{
		public int wallType;
		public int x;
		
		public String csv()
		{
			// The position x is written before wallType, the reverse of their declaration order.
			return String.format("%d,%d,swd,%d,%d", version, time, x, wallType);
		}
	}
	
	public static class ReplaceWallx extends ChangeEvent
	{
		public int x;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,rw,x,%d,%d", version, time, x, itemId);
		}
	}
	
	public static class StoreWallDecoration extends ChangeEvent
	{
		public int wallType;
		public int x;
		
		public String csv()
		{
			return String.format("%d,%d,stw,%d,%d", version, time, x, wallType);
		}
	}
	
	public static class ReplaceGround extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,rg,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class ClearCounterCell extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,ccc,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class HarvestRestaurantContractCell extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		public int counterX;
		public int counterZ;
		
		public String csv()
		{
			// The counter position is appended after the cell's own position and item.
			return String.format("%d,%d,hcfc,%d,%d,%d,%d,%d", version, time, x, z, itemId, counterX, counterZ);
		}
	}
	
	public static class ServeItemFromInventory extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,sifi,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class FertilizeAll extends ChangeEvent
	{
		public String csv()
		{
			// The bulk actions carry no payload beyond version, time and code.
			return String.format("%d,%d,fa", version, time);
		}
	}
	
	public static class GatherAllAnimalsTrees extends ChangeEvent
	{
		public String csv()
		{
			return String.format("%d,%d,gaat", version, time);
		}
	}
	
	public static class GatherAllWateredBuildings extends ChangeEvent
	{
		public String csv()
		{
			return String.format("%d,%d,gawb", version, time);
		}
	}
	
	public static class UnlockItem extends ChangeEvent
	{
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,ui,%d", version, time, itemId);
		}
	}
	
	public static class UserInfo extends ChangeEvent
	{
		public String setting;
		public String value;
		
		public String csv()
		{
			// The setting and value are written unescaped, so a comma inside either one adds a
			// field.
			return String.format("%d,%d,user,%s,%s", version, time, setting, value);
		}
	}
	
	public static class StoreCell extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,st,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class UnstoreCell extends ChangeEvent
	{
		public int x;
		public int z;
		public int itemId;
		
		public String csv()
		{
			return String.format("%d,%d,ust,%d,%d,%d", version, time, x, z, itemId);
		}
	}
	
	public static class UnlockSlot extends ChangeEvent
	{
		public String csv()
		{
			return String.format("%d,%d,usce", version, time);
		}
	}
	
	public static class ModifyStateCell extends ChangeEvent
	{
		public int x, z;
		public int itemId;
		public int delta;
		
		public String csv()
		{
			// delta is written with %d, so a negative change appears with a leading minus sign.
			return String.format("%d,%d,msc,%d,%d,%d,%d", version, time, x, z, itemId, delta);
		}
	}
}
