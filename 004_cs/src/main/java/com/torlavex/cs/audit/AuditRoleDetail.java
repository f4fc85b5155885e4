package com.torlavex.cs.audit;

public class AuditRoleDetail
{
}
