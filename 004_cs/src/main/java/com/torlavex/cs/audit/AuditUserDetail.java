package com.torlavex.cs.audit;

public class AuditUserDetail
{
}
