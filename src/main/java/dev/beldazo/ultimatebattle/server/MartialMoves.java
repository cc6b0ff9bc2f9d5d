/*
 * Three scripted combat moves, each a Move subclass. Each constructor fixes its world positions
 * once, from the caster and optional target at cast time. Each tick(int age) then fires swings,
 * hits, sounds and particles at fixed tick numbers. The static curves lift, chase and path depend
 * only on positions and age, so tick can query them one tick ahead. Positions computed in the
 * constructor are stored in final fields and exposed through aim() and extra().
 */
package dev.beldazo.ultimatebattle.server;

import dev.beldazo.ultimatebattle.FightSkill;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted martial-arts moves, each driven tick by tick through {@link Move}.
 */
public final class MartialMoves {
  private MartialMoves(){}

  // -- RUSH_COMBO: dash in ▸ flurry ▸ uppercut ▸ rise ▸ slam ▸ land -------------------

  public static final class RushCombo extends Move {
    /**
     * Eight flurry ticks, three apart. The index parity picks the hand and sound, and the pitch
     * rises 0.08 per hit, so the last hit (i=7) plays at 0.9+0.56=1.46.
     */
    public static final int[] HITS={4,7,10,13,16,19,22,25};
    /**
     * These markers must stay in ascending order after the last HITS tick (25), because lift
     * divides by their differences and tick tests them as ranges.
     */
    public static final int UPPER=31,RISE_END=39,SLAM=42,LAND=47;
    public static final double HEIGHT=5.0;

    private final Vec3 front;                   // just in front of the target
    private final Vec3 dir;                     // horizontal dash direction
    private final Vec3 targetStart;

    public RushCombo(ServerPlayer caster,LivingEntity target,long seed){
      super(FightSkill.RUSH_COMBO,caster,target,seed);
      targetStart=target.position();
      // This is the horizontal offset from caster to target. If its squared length is at most 1e-4
      // (target almost straight above or below), forward is used instead, which avoids normalizing
      // a zero vector.
      Vec3 away0=targetStart.subtract(origin);
      away0=new Vec3(away0.x,0,away0.z);
      dir=away0.lengthSqr()>1e-4?away0.normalize():forward;
      face(dir);
      // Standoff is 1.1 blocks plus half the target's width, so a 0.6-wide target puts the point
      // 1.4 blocks short of it along dir.
      Vec3 p=targetStart.subtract(dir.scale(1.1+target.getBbWidth()*0.5));
      // never drop more than three blocks below the caster's start
      p=new Vec3(p.x,Math.max(p.y,origin.y-3),p.z);
      front=freeAlong(origin,p);
    }

    // Height of the target above its start: flat until UPPER, an ease-out climb
    // to HEIGHT by RISE_END, a small bob until SLAM, then a quadratic drop to LAND.
    public static double lift(float age){
      // The target stays at its start height through the whole flurry and the uppercut tick.
      if(age<=UPPER)return 0;
      if(age<RISE_END){
        // Cubic ease-out with k=(age-31)/8. At age 35, k=0.5 and m=0.5, giving 5*(1-0.125)=4.375.
        float k=(age-UPPER)/(RISE_END-UPPER),m=1-k;
        return HEIGHT*(1-m*m*m);
      }
      // A half sine that equals HEIGHT at RISE_END and at SLAM, so the curve has no jump at either
      // end.
      if(age<SLAM)return HEIGHT+0.25*Math.sin((age-RISE_END)/(double)(SLAM-RISE_END)*Math.PI);
      if(age<LAND){
        // Quadratic fall with k=(age-42)/5. At age 45, k=0.6 and lift is 5*(1-0.36)=3.2, reaching
        // 0 exactly at LAND.
        float k=(age-SLAM)/(float)(LAND-SLAM);
        return HEIGHT*(1-k*k);
      }
      return 0;
    }

    // Where the caster stays relative to the target: close and slightly below
    // before the slam, then behind and above for the drop.
    public static Vec3 chase(Vec3 foe,Vec3 dir,float age){
      // Before the slam the caster sits 1.2 back along dir and 0.4 lower; afterwards 0.7 back and
      // 1.3 higher.
      if(age<SLAM)return foe.subtract(dir.scale(1.2)).add(0,-0.4,0);
      return foe.subtract(dir.scale(0.7)).add(0,1.3,0);
    }

    @Override public Vec3 aim(){return targetStart;}
    @Override public Vec3 extra(){return front;}

    @Override protected void tick(int age){
      if(age==0){
        blink(front,yaw);
        pin(target);
        sound(SoundEvents.BREEZE_WIND_CHARGE_BURST,front,0.8f,1.5f);
        particles(ParticleTypes.CLOUD,origin.add(0,1,0),12,0.3,0.05);
      }
      // the flurry
      Vec3 chest=chest(target);
      for(int i=0;i<HITS.length;i++){
        if(age==HITS[i]){
          // Even hits use the main hand and odd hits the off hand; odd hits also add a sweep
          // particle.
          swing(i%2==0?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND);
          hit(target,3.0f,null);
          sound(i%2==0?SoundEvents.PLAYER_ATTACK_STRONG:SoundEvents.PLAYER_ATTACK_KNOCKBACK,chest,0.9f,0.9f+i*0.08f);
          particles(ParticleTypes.CRIT,chest.subtract(dir.scale(0.3)),8,0.35,0.4);
          if(i%2==1)particles(ParticleTypes.SWEEP_ATTACK,chest.subtract(dir.scale(0.4)),1,0.2,0);
        }
      }
      // the uppercut that launches the target
      if(age==UPPER){
        swing();
        hit(target,8.0f,null);
        sound(SoundEvents.PLAYER_ATTACK_KNOCKBACK,chest,1.2f,0.6f);
        sound(SoundEvents.GENERIC_EXPLODE,chest,0.6f,1.5f);
        sound(SoundEvents.BREEZE_WIND_CHARGE_BURST,chest,1.0f,0.8f);
        particles(ParticleTypes.EXPLOSION,chest,1,0,0);
        particles(ParticleTypes.CLOUD,target.position(),24,0.6,0.15);
      }
      // rise and fall: the pinned target follows lift() from its start position
      // and the caster is steered one tick ahead along chase()
      if(age>UPPER&&age<=LAND){
        Vec3 lifted=targetStart.add(0,lift(age),0);
        movePinned(target,lifted);
        steer(chase(targetStart.add(0,lift(age+1),0),dir,age+1));
        // Flame count goes from 2 to 8 once the slam tick is reached.
        particlesForOthers(ParticleTypes.FLAME,caster.position().add(0,1.0,0),age>=SLAM?8:2,0.25,0.04);
        if(age==UPPER+2)sound(SoundEvents.BREEZE_WIND_CHARGE_BURST,caster.position(),1.0f,1.2f);
      }else if(age<=UPPER){
        // Ages 0 to 31 call hold().
        hold();
      }
      // the slam at the top
      if(age==SLAM){
        swing();
        hit(target,6.0f,null);
        sound(SoundEvents.FIRECHARGE_USE,chest,1.4f,0.7f);
        sound(SoundEvents.PLAYER_ATTACK_CRIT,chest,1.2f,0.6f);
        particles(ParticleTypes.FLAME,chest,40,0.4,0.2);
      }
      // landing: release the target and hit everyone else nearby
      if(age==LAND){
        float_(false);
        unpinAll();
        // The landing point is the target's original position, not wherever it is now.
        Vec3 at=targetStart;
        hit(target,10.0f,new Vec3(0,0.25,0));
        // The target is excluded here because it already took its own 10-point hit on the line
        // above.
        for(LivingEntity other:around(at.add(0,1,0),3.5))if(other!=target)hit(other,6.0f,away(at,other,0.8,0.5));
        sound(SoundEvents.MACE_SMASH_GROUND_HEAVY,at,1.6f,1.0f);
        sound(SoundEvents.GENERIC_EXPLODE,at,1.0f,0.9f);
        sound(SoundEvents.FIRECHARGE_USE,at,1.0f,0.6f);
        particles(ParticleTypes.EXPLOSION,at.add(0,0.4,0),3,1.0,0);
        particles(ParticleTypes.FLAME,at.add(0,0.3,0),60,1.5,0.2,1.5,0.2);
        BlockState floor=groundBlock(at);
        if(!floor.isAir())particles(new BlockParticleOption(ParticleTypes.BLOCK,floor),at.add(0,0.3,0),80,1.6,0.2,1.6,0.3);
      }
      // Ticks after LAND only call hold().
      if(age>LAND)hold();
    }
  }

  // -- QUAKE_STOMP: jump high, slam down, ground shatters ---------------

  public static final class QuakeStomp extends Move {
    /**
     * Jump on tick 0, plunge on SLAM, and impact three ticks later.
     */
    public static final int SLAM=9,IMPACT=12;
    public static final double RADIUS=9.0;

    private final Vec3 center;

    public QuakeStomp(ServerPlayer caster,long seed){
      super(FightSkill.QUAKE_STOMP,caster,null,seed);
      // The impact centre is the ground height found below the caster's start, not the caster's
      // own y.
      center=new Vec3(origin.x,ground(origin.x,origin.z,origin.y),origin.z);
    }

    @Override public Vec3 aim(){return center;}

    @Override protected void tick(int age){
      if(age==0){
        // Upward launch. needsSync and hurtMarked mark the entity so the new velocity is sent to
        // the player's client; the early return keeps tick 0 to this alone.
        caster.setDeltaMovement(0,0.62,0);
        caster.needsSync=true;
        caster.hurtMarked=true;
        sound(SoundEvents.MACE_SMASH_AIR,origin,1.0f,0.8f);
        return;
      }
      if(age==SLAM){ // fast downward plunge
        // A strong downward velocity, three ticks before impact.
        caster.setDeltaMovement(0,-2.4,0);
        caster.needsSync=true;
        caster.hurtMarked=true;
        return;
      }
      if(age==IMPACT){
        swing();
        sound(SoundEvents.MACE_SMASH_GROUND_HEAVY,center,1.6f,0.9f);
        sound(SoundEvents.GENERIC_EXPLODE,center,1.0f,0.7f);
        sound(SoundEvents.ANVIL_LAND,center,0.5f,0.5f);
        for(LivingEntity other:around(center.add(0,1,0),RADIUS)){
          // Damage falls linearly from 16 at the centre to 8 at RADIUS and stays 8 beyond it. An
          // entity 4.5 blocks away gets d=0.5 and 16*0.75=12.
          double d=other.position().distanceTo(center)/RADIUS;
          hit(other,(float)(16.0*(1-0.5*Math.min(1,d))),away(center,other,0.75,0.95));
        }
        BlockState floor=groundBlock(center);
        particles(ParticleTypes.EXPLOSION,center.add(0,0.5,0),6,3.0,0);
        if(!floor.isAir()){
          particles(new BlockParticleOption(ParticleTypes.BLOCK,floor),center.add(0,0.3,0),160,3.5,0.3,3.5,0.3);
          particles(new BlockParticleOption(ParticleTypes.DUST_PILLAR,floor),center.add(0,0.3,0),60,3.0,0.2,3.0,0.4);
        }
        particles(ParticleTypes.CLOUD,center.add(0,0.4,0),40,2.5,0.2,2.5,0.12);
        return;
      }
      // Runs on ages 15, 18, 21 and 24. The radius grows as 9*(age-12)/12, from 2.25 to 9.0
      // (RADIUS).
      if(age>IMPACT&&age<=IMPACT+12&&age%3==0){ // an expanding ring of debris
        BlockState floor=groundBlock(center);
        if(floor.isAir())return;
        double r=RADIUS*(age-IMPACT)/12.0;
        // Fourteen puffs evenly spaced around the ring.
        for(int i=0;i<14;i++){
          double a=i/14.0*Math.PI*2;
          Vec3 at=center.add(Math.cos(a)*r,0.3,Math.sin(a)*r);
          particles(new BlockParticleOption(ParticleTypes.BLOCK,floor),at,6,0.4,0.1,0.4,0.2);
        }
      }
    }
  }

  // -- METEOR_FIST: launch, hover at the apex, dive into the ground ------------------

  public static final class MeteorFist extends Move {
    /**
     * Charge until LAUNCH, climb until APEX, hover until DIVE, fall until IMPACT.
     */
    public static final int LAUNCH=16,APEX=40,FLIP_END=48,DIVE=54,IMPACT=68;
    public static final double RADIUS=11.0;

    private final Vec3 apex,impact;

    public MeteorFist(ServerPlayer caster,LivingEntity target,long seed){
      super(FightSkill.METEOR_FIST,caster,target,seed);
      Vec3 aim;
      if(target!=null)aim=target.position();
      else{
        Vec3 eye=caster.getEyePosition();
        // With no target, a 56-block ray is cast from the eye, stopping on block colliders and any
        // fluid. A miss aims 14 blocks ahead of the start.
        BlockHitResult hit=level.clip(new ClipContext(eye,eye.add(look.scale(56)),
            ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,caster));
        aim=hit.getType()==HitResult.Type.BLOCK?hit.getLocation():origin.add(forward.scale(14));
      }
      // The horizontal travel is clamped to 6..48 blocks. An aim 70 blocks away becomes 48; one 2
      // blocks away becomes 6; one straight below uses forward scaled to 6.
      Vec3 d=new Vec3(aim.x-origin.x,0,aim.z-origin.z);
      if(d.length()>48.0)d=d.normalize().scale(48.0);
      if(d.length()<6.0)d=(d.lengthSqr()<1e-4?forward:d.normalize()).scale(6.0);
      face(d);
      double sx=origin.x+d.x,sz=origin.z+d.z;
      // The ground search for the impact starts one block above the aim height, but never lower
      // than 19 blocks below the start.
      impact=new Vec3(sx,ground(sx,sz,Math.max(aim.y,origin.y-20)+1),sz);
      // The apex sits 26 blocks above the higher of start and impact, capped below
      // the world's ceiling and at y=300, and at least 8 blocks above the start.
      double uncapped=Math.max(origin.y,impact.y)+26.0;
      double peak=Math.min(uncapped,level.getMaxY()-4.0);
      peak=Math.min(peak,300.0);
      // For example, start y=64 and impact y=70 give 96, which passes both caps and exceeds 72.
      // The apex lies 30% of the way across horizontally.
      apex=new Vec3(origin.x+d.x*0.3,Math.max(peak,origin.y+8.0),origin.z+d.z*0.3);
    }

    // Flight path: stay put until LAUNCH, ease out up to the apex by APEX, bob
    // there until DIVE, then accelerate down to the impact point by IMPACT.
    public static Vec3 path(Vec3 from,Vec3 apex,Vec3 to,float age){
      if(age<=LAUNCH)return from;
      if(age<APEX){
        // Cubic ease-out. At age 28, k=0.5 puts the caster 0.875 of the way up.
        float k=(age-LAUNCH)/(float)(APEX-LAUNCH);
        return from.lerp(apex,1-(1-k)*(1-k)*(1-k)); // fast ramp, slow coast
      }
      // Bob of up to 1.2 blocks, peaking at age 47.
      if(age<DIVE)return apex.add(0,1.2*Math.sin(Math.PI*(age-APEX)/(double)(DIVE-APEX)),0);
      if(age<IMPACT){
        // At age 61, k=0.5, so only 0.25 of the drop is covered; the rest comes late and fast.
        float k=(age-DIVE)/(float)(IMPACT-DIVE);
        return apex.lerp(to,k*k); // accelerating dive
      }
      return to;
    }

    @Override public Vec3 aim(){return impact;}
    @Override public Vec3 extra(){return apex;}

    @Override protected void tick(int age){
      if(age==0){
        blink(origin,yaw);
        sound(SoundEvents.FIRECHARGE_USE,origin,1.0f,0.6f);
        sound(SoundEvents.RESPAWN_ANCHOR_CHARGE,origin,1.0f,0.7f);
      }
      // charge up in place until LAUNCH, then follow the flight path
      if(age<LAUNCH){
        // The early return keeps path() unused before LAUNCH.
        hold();
        if(age%3==0)particles(ParticleTypes.FLAME,origin.add(0,0.2,0),6,0.8,0.05,0.8,0.03);
        return;
      }
      if(age<IMPACT){
        // Ages 16 to 67 steer toward the path point for the next tick.
        steer(path(origin,apex,impact,age+1));
        particlesForOthers(ParticleTypes.FLAME,caster.position().add(0,1.0,0),age>=APEX?10:4,0.4,0.05);
        if(age==LAUNCH){
          sound(SoundEvents.BREEZE_WIND_CHARGE_BURST,origin,1.2f,0.7f);
          sound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,origin,1.2f,0.6f);
          particles(ParticleTypes.CLOUD,origin.add(0,0.2,0),40,1.6,0.1,1.6,0.15);
          BlockState uptake=groundBlock(origin);
          if(!uptake.isAir())particles(new BlockParticleOption(ParticleTypes.BLOCK,uptake),origin,80,1.5,0.2,1.5,0.3);
        }else if(age==APEX){
          sound(SoundEvents.BLAZE_SHOOT,apex,2.0f,0.5f);
          sound(SoundEvents.FIRECHARGE_USE,apex,2.0f,0.5f);
        }else if(age==DIVE){
          sound(SoundEvents.PHANTOM_SWOOP,apex,3.0f,0.6f);
          sound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,apex,2.0f,0.5f);
        }
        return;
      }
      if(age==IMPACT){
        float_(false);
        blink(impact,yaw);
        swing();
        sound(SoundEvents.MACE_SMASH_GROUND_HEAVY,impact,2.5f,0.8f);
        sound(SoundEvents.GENERIC_EXPLODE,impact,2.5f,0.6f);
        sound(SoundEvents.LIGHTNING_BOLT_THUNDER,impact,1.2f,1.3f);
        sound(SoundEvents.DRAGON_FIREBALL_EXPLODE,impact,1.5f,0.8f);
        for(LivingEntity other:around(impact.add(0,1,0),RADIUS)){
          double d=other.position().distanceTo(impact)/RADIUS;
          // Damage falls from 50 at the centre to 15 at RADIUS and beyond. At 5.5 blocks, d=0.5
          // gives 50*0.65=32.5.
          hit(other,(float)(50.0*(1-0.7*Math.min(1,d))),away(impact,other,1.0,1.1));
        }
        Vec3 core=impact.add(0,0.5,0);
        particles(ParticleTypes.EXPLOSION_EMITTER,core,1,0,0);
        particles(ParticleTypes.EXPLOSION,core,10,4.0,0);
        particles(ParticleTypes.FLAME,core,140,4.0,0.3,4.0,0.35);
        particles(ParticleTypes.LAVA,core,30,2.0,0.2);
        particles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,core,30,4.0,0.3,4.0,0.05);
        BlockState floor=groundBlock(impact);
        if(!floor.isAir()){
          particles(new BlockParticleOption(ParticleTypes.BLOCK,floor),core,300,5.0,0.5,5.0,0.5);
          particles(new BlockParticleOption(ParticleTypes.DUST_PILLAR,floor),core,120,5.0,0.3,5.0,0.6);
        }
      }
      // Reached only on IMPACT and every later tick, since all earlier ages return above.
      hold();
      if(age>IMPACT&&age<IMPACT+30&&age%4==0){ // expanding ring of smoke
        // Runs on ages 72, 76, … 96. The radius grows from 4 toward 24: age 72 gives
        // 4+20*(4/30)≈6.67, and age 96 gives about 22.67.
        double r=Mth.lerp((age-IMPACT)/30.0,4.0,24.0);
        for(int i=0;i<18;i++){
          double a=i/18.0*Math.PI*2;
          particles(ParticleTypes.CLOUD,impact.add(Math.cos(a)*r,0.4,Math.sin(a)*r),2,0.5,0.2,0.5,0.05);
        }
      }
    }
  }
}
